/*
 * Compares an environment name against two fixed names, ignoring case, and picks one of two values
 * depending on whether the name means development.
 */
package hui.surf.app;

public class Environment
{
	public final static String PRODUCTION_NAME  = "production";
	public final static String DEVELOPMENT_NAME = "development";

	private String environmentName;

	public Environment(String environmentName)
	{
		this.environmentName = environmentName;
	}

	public boolean isDevelopment()
	{
		return environmentName.equalsIgnoreCase(DEVELOPMENT_NAME);
	}

	public boolean isProduction()
	{
		return environmentName.equalsIgnoreCase(PRODUCTION_NAME);
	}

	/**
	 * Any name other than development gets the production value, even a name that matches neither.
	 */
	public <T> T select(T development, T production)
	{
		return isDevelopment() ? development : production;
	}

}

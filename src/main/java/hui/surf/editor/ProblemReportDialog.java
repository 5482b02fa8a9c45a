/*
 * Collects a problem report from the user in a modal-style Swing dialog and either posts it over
 * HTTP or saves it as a local .zip archive. The dialog's content pane is a CardLayout that
 * switches between form, pending, success, error, zip-save and zip-success cards through showCard.
 * Pressing Send stores the name and email in preferences, then starts a ReportSender thread that
 * validates the fields and calls postReport, which builds a multipart body with buildEntity. If
 * the first POST does not return 200, run retries once without attachments, and the outcome
 * selects the success or error card. The zip path reuses the same board, blank and MSS data kept
 * in fields set by the constructors.
 */
package hui.surf.editor;

import platform.detect.os.Platform2;
import hui.surf.app.FeatureFlag;
import hui.surf.app.PreferenceTransfer;
import hui.surf.app.ShaperApp;
import hui.surf.license.License;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * A JDialog whose content pane holds one card per stage of the report flow; every stage change
 * goes through showCard with one of the card-name constants below.
 */
public class ProblemReportDialog extends JDialog {


	/**
	 * Card names are the keys under which panels are added to the CardLayout in buildUi and
	 * showZipSaved, so a name passed to showCard must match one of these exactly.
	 */
	private static final String CARD_FORM = "form";

	private static final String CARD_ERROR = "error";

	private static final String USER_AGENT_HEADER = "User-Agent";

	private static final String SEND_LABEL = "Send";

	private static final String CANCEL_LABEL = "Cancel";

	private static final String ZIP_LABEL = "Create .zip file";

	private static final String CARD_PENDING = "pending";

	private static final String CARD_SUCCESS = "success";

	private static final String CARD_ZIP_SUCCESS = "zip success";

	/**
	 * Multipart field names used by buildEntity; NAME_PART and EMAIL_PART also serve as the
	 * preference keys that save and prefill the name and email fields.
	 */
	private static final String LOG_PART = "log";

	private static final String FILE_NAME_PART = "fileName";

	private static final String ENVIRONMENT_PART = "environment";

	private static final String BODY_PART = "body";

	private static final String EMAIL_PART = "email";

	private static final String NAME_PART = "name";

	private static final String BOARD_PART="board";

	private static final String BOARD_NAME_PART="board-name";

	private static final String BLANK_PART="blank";

	private static final String BLANK_NAME_PART="blank-name";

	/**
	 * Multiplied by 1000 in postReport, so each POST gets a 5000 ms connect timeout and a separate
	 * 5000 ms socket timeout.
	 */
	private static final int TIMEOUT_SECONDS = 5;

	private static final int RETRY_LIMIT = 5;

	private static final String MSS_PART = "mss";

	private static final String PREFERENCES_PART = "preferences";

	private static final long serialVersionUID = 1L;

	/**
	 * Platform line separator used to build validation messages and the prefix added to the
	 * description when the report is re-sent without attachments.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Holds the name, email, description and include-checkbox rows; sits in the centre of the form
	 * card, above the button row.
	 */
	private final JPanel formPanel = new JPanel();

	private CardLayout cards = null;

	private JTextField emailField = null;

	private JTextField nameField = null;

	private JTextArea problemArea = null;

	private JLabel confirmationLabel = null;

	/**
	 * The three include checkboxes start unselected and are enabled in buildUi only when the
	 * matching data was passed in; buildEntity reads their state to decide whether to attach each
	 * item.
	 */
	private JCheckBox boardCheck = new JCheckBox("Board");

	private JCheckBox blankCheck = new JCheckBox("Blank");

	private JCheckBox mssCheck = new JCheckBox("MSS");

	private JProgressBar progressBar = null;

	/**
	 * Overwritten by both constructors, so the initial value only applies to code that reads the
	 * field before construction completes.
	 */
	public String helpUrl = "http://www.foilcraft.example/help";

	/**
	 * Board file, blank file and MSS text are fixed at construction and shared by the HTTP upload
	 * (through ReportSender) and the zip writer; any of them may be null.
	 */
	private File boardFile;

	private File blankFile;

	private String mssData;

	/**
	 * Assembles the multipart POST body. Name, email and body are always added; fileName,
	 * preferences, log file, board, blank and MSS parts are each added only when their input is
	 * non-null and, for files, exists on disk. The environment part goes in after the attachments
	 * so it can carry their file names, and the built entity is returned without being sent.
	 */
	private HttpEntity buildEntity(String name, String email, String body,
			String environment, String fileName, File logFile, String preferencesJson,
			File boardFile, File blankFile, String mssData) {
		StringBody nameBody = new StringBody(name, ContentType.TEXT_PLAIN);
		StringBody emailBody = new StringBody(email, ContentType.TEXT_PLAIN);
		StringBody userBody = new StringBody(body, ContentType.TEXT_PLAIN);
		StringBody fnameBody = null;
		StringBody prefBody = null;

		StringBody mssBody = null;

		// fileName is null in the retry without attachments, in which case no fileName part is
		// sent.
		if (fileName != null) {
			fnameBody = new StringBody(fileName, ContentType.TEXT_PLAIN);
		}

		if (preferencesJson != null) {
			prefBody = new StringBody(preferencesJson, ContentType.TEXT_PLAIN);
		}


		if (mssData != null) {
			mssBody = new StringBody(mssData, ContentType.TEXT_PLAIN);
		}

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();


		if (nameBody != null) {
			builder.addPart(NAME_PART, nameBody);
		}

		if (emailBody != null) {
			builder.addPart(EMAIL_PART, emailBody);
		}

		if (userBody != null) {
			builder.addPart(BODY_PART, userBody);
		}

		if (fnameBody != null) {
			builder.addPart(FILE_NAME_PART, fnameBody);
		}



		if (prefBody != null) {
			builder.addPart(PREFERENCES_PART, prefBody);
		}

		// The log is attached as plain text only when the file exists; a missing log simply leaves
		// the part out.
		if (logFile != null && logFile.exists()) {

			FileBody fileBody = new FileBody(logFile, ContentType.TEXT_PLAIN);
			if (fileBody != null) {
				builder.addPart(LOG_PART, fileBody);
			}
		} 

		// names of the attached files are appended to the environment part
		StringBuilder appendEnvString = new StringBuilder();

		String newLine = System.getProperty("line.separator");




		// Board data is attached only when the file exists and its checkbox is ticked; for a board
		// file named wave.brd, the environment text gains a new line reading "Board file :
		// wave.brd" and a board-name part holds "wave.brd".
		if(boardFile != null && boardFile.exists()){

			if(boardCheck.isSelected()) {

				FileBody fileBody = new FileBody(boardFile, ContentType.DEFAULT_BINARY);
				if(fileBody != null){
					builder.addPart(BOARD_PART, fileBody);
					String boardFileName = boardFile.getName();
					builder.addPart(BOARD_NAME_PART, new StringBody(boardFileName, ContentType.TEXT_PLAIN));
					appendEnvString.append(newLine + "Board file :  " + boardFileName);
				} 


			} 

		}

		if(blankFile != null && blankFile.exists()){
			if(blankCheck.isSelected()){


				FileBody fileBody = new FileBody(blankFile, ContentType.DEFAULT_BINARY);
				if(fileBody != null){
					builder.addPart(BLANK_PART, fileBody);
					String blankName = blankFile.getName();

					builder.addPart(BLANK_NAME_PART, new StringBody(blankName, ContentType.TEXT_PLAIN));
					appendEnvString.append(newLine + "Blank file :  " + blankName);
				} 

			} 
		}


		// The names of attached files are joined onto the environment string here, so the
		// environment part lists exactly the files sent in this request.
		if ( appendEnvString.length() > 0){
			environment += appendEnvString.toString();
		}

		// The environment part is added after the board and blank parts so it already contains
		// their appended names.
		StringBody envBody2 = new StringBody(environment, ContentType.TEXT_PLAIN);

		if (envBody2 != null) {
			builder.addPart(ENVIRONMENT_PART, envBody2);
		}


		// The MSS text is sent only when it exists and its checkbox is selected; mssBody was built
		// above whenever mssData is non-null, so it is never null here.
		if ((mssData != null) && mssCheck.isSelected()) {
			builder.addPart(MSS_PART, mssBody);
		}


		HttpEntity entity = builder.build();

		return entity;

	} 

	/**
	 * Sends a GET with the given User-Agent header and returns the HTTP status code, or 0 when the
	 * request throws a protocol or I/O error, which is written to standard error.
	 */
	public int pingHelpUrl(String url, 
			String name, 
			String email, 
			String body,
			String environment, 
			String fileName, 
			File logFile, 
			String userAgent) {

		StringBuilder buf = new StringBuilder(url);
		buf.append("?name=" + name);
		buf.append("&email=" + email);
		buf.append("&body=" + body);
		buf.append("&environment" + environment);
		buf.append("&fileName=" + fileName);


		HttpClient client = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet(url);


		// add request header
		request.addHeader("User-Agent", userAgent);

		// Stays 0 if execute fails, which callers treat as a failed request since it is not 200.
		int responseCode = 0;
		HttpResponse response;


		try {

			response = client.execute(request);
			responseCode = response.getStatusLine().getStatusCode();

			// Reads the whole response body line by line before the method returns.
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));

			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			
		} catch (ClientProtocolException e) {
			System.err.println( "ClientProtocolException: " + e.getMessage());

		} catch (IOException e) {
			System.err.println( "IOException: " + e.getMessage());

		}

		return responseCode;
	} 

	/**
	 * Standalone launcher; optional arguments are, in order, the help URL, a board file path, a
	 * blank file path and an MSS string, and any failure while building or showing the dialog is
	 * passed to ShaperApp.logError.
	 */
	public static void main(String[] args) {
		try {
			String url = "http://staging.foilcraft.example/help";

			if (args.length > 0)
				url = args[0];

			File boardFile = null;
			File blankFile = null;

			if (args.length > 1)
				boardFile = new File(args[1]);

			if (args.length > 2) 
				blankFile = new File(args[2]);

			String mssData = null;
			if (args.length > 3)
				mssData = new String(args[3]);

			ProblemReportDialog prd = new ProblemReportDialog(url, boardFile, blankFile, mssData);
			prd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			prd.setVisible(true);
		} catch (Exception e) {
			ShaperApp.logError(e);
		}
	}

	/**
	 * Posts one report synchronously and returns the HTTP status code, or 0 when encoding,
	 * protocol or I/O errors occur; those errors are logged at fine level rather than rethrown. It
	 * blocks the calling thread for up to the connect and socket timeouts, which is why
	 * ReportSender calls it off the event thread.
	 */
	public int postReport(String postUrl, 
			String name, 
			String email, 
			String body,
			String environment, 
			String fileName, 
			File logFile, 
			String userAgent,
			String preferencesJson, 
			File boardFile,
			File blankFile,
			String mssData,
			int timeoutSeconds) {


		CloseableHttpClient httpClient = null;
		HttpPost postRequest;
		CloseableHttpResponse response = null;
		long timeBeforePost;
		long timeAfterPost;
		int responseCode = 0;



		try {
			//       Separate connection timeout and socket timeout
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(timeoutSeconds * 1000)
					.setSocketTimeout(timeoutSeconds * 1000)
					.build();

			// Every request made by this client inherits the timeout configuration built just
			// above.
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
			postRequest = new HttpPost(postUrl);

			//       add request header
			postRequest.setHeader("User-Agent", userAgent);

			HttpEntity entity = buildEntity(name, email, body, environment,
					fileName, logFile, preferencesJson, boardFile, blankFile, mssData);

			postRequest.setEntity(entity);

			// Timestamps taken around execute give the round-trip time logged with the status
			// code.
			timeBeforePost = System.currentTimeMillis();
			response = httpClient.execute(postRequest);
			timeAfterPost = System.currentTimeMillis();

			responseCode = response.getStatusLine().getStatusCode();

			long postDuration = timeAfterPost - timeBeforePost;
			ShaperApp.logInfo("Post status code =" + responseCode + " Post duration = " + postDuration + " millis.") ;   

			// The response body is read in full before the response and client are closed.
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));

			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}

			response.close();
			httpClient.close();

		} catch (UnsupportedEncodingException e) {
			ShaperApp.logger.fine("UnsupportedEncodingException: " + e.getMessage());

		} catch (ClientProtocolException e) {
			ShaperApp.logger.fine( "ClientProtocolException: " + e.getMessage());

		} catch (IOException e) {
			ShaperApp.logger.fine( "IOException: " + e.getMessage());
		} 

		// A value of 0 means no status line was received; any other non-200 value is a server
		// response.
		return responseCode;

	} 

	/**
	 * Uses the given URL as the report endpoint, which is how main points the dialog at an address
	 * from the command line.
	 */
	public ProblemReportDialog(String url, File boardFile, File blankFile, String mssData) {
		this.boardFile = boardFile;
		this.blankFile = blankFile;
		this.mssData = mssData;

		this.helpUrl = url;

		buildUi();
	}

	/**
	 * Builds the endpoint from the application settings by resolving the "/help" path.
	 */
	public ProblemReportDialog(File boardFile, File blankFile, String mssData) {
		this.boardFile = boardFile;
		this.blankFile = blankFile;
		this.mssData = mssData;

		this.helpUrl = ShaperApp.settings.buildUrl("/help");

		buildUi();
	}

	/**
	 * Creates every card and registers it with the CardLayout; the form card is added first, so it
	 * is the one shown when the dialog opens.
	 */
	private void buildUi() {

		// Do the  check-boxes .

		blankCheck.setEnabled(blankFile != null );
		// A null file or null MSS text leaves its checkbox disabled, so the user cannot ask to
		// include data that does not exist.
		boardCheck.setEnabled(boardFile != null );
		mssCheck.setEnabled(mssData != null );


		// Zero horizontal and vertical gaps; the same layout instance is later used by showCard to
		// flip between cards.
		cards = new CardLayout(0, 0);
		// These initial bounds are replaced when ZipSavePanel, built at the end of this method,
		// calls pack on the dialog.
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(cards);

		final JPanel formCard = new JPanel();
		getContentPane().add(formCard, CARD_FORM);
		formCard.setLayout(new BorderLayout(0, 0));

		JPanel buttonPane = new JPanel();
		JPanel buttonPane2 = new JPanel();
		JPanel buttonPane3 = new JPanel();

		buttonPane.setLayout(new BorderLayout());

		buttonPane.add(buttonPane2, BorderLayout.LINE_START);
		buttonPane.add(buttonPane3, BorderLayout.LINE_END);

		formCard.add(buttonPane, BorderLayout.SOUTH);


		buttonPane3.setLayout(new FlowLayout(FlowLayout.RIGHT));

		JButton okButton = new JButton(SEND_LABEL);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Fields are trimmed so whitespace-only input counts as empty when validateFields
				// checks it.
				String name = nameField.getText().trim();
				String email = emailField.getText().trim();
				String description = problemArea.getText().trim();
				// Storing name and email here is what lets the next dialog prefill them from
				// preferences when the text fields are created below.
				ShaperApp.preferences.put(EMAIL_PART, email);
				ShaperApp.preferences.put(NAME_PART, name);

				submitReport(name, email, description);                
			}
		});

		JButton zipButton = new JButton(ZIP_LABEL);
		zipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This string equals ZIP_LABEL, the key under which the zip panel is added at the
				// end of buildUi, so it shows that panel.
				showCard("Create .zip file");
			}
		});
		buttonPane2.add(zipButton);

		JButton cancelButton = new JButton(CANCEL_LABEL);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				close();
			}
		});
		cancelButton.setActionCommand(CANCEL_LABEL);
		buttonPane3.add(cancelButton);

		okButton.setActionCommand("OK");
		buttonPane3.add(okButton);
		// Makes Send the default button, so pressing Enter in a single-line field triggers it.
		getRootPane().setDefaultButton(okButton);
		formCard.add(formPanel, BorderLayout.CENTER);

		formPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Column grows with the dialog; row 5, the description area, is the only row that grows
		// vertically.
		formPanel.setLayout(new MigLayout("", "[grow]", "[][][][][][grow][][]"));

		JLabel lblName = new JLabel("Name");
		formPanel.add(lblName, "cell 0 0");

		nameField = new JTextField(ShaperApp.preferences.get(NAME_PART,""));
		formPanel.add(nameField, "cell 0 1,growx");
		nameField.setColumns(10);

   		JLabel lblEmail = new JLabel("Email");
		formPanel.add(lblEmail, "cell 0 2");

		emailField = new JTextField(ShaperApp.preferences.get(EMAIL_PART,""));
		formPanel.add(emailField, "cell 0 3,growx");
		emailField.setColumns(10);

		JLabel lblProblemHeading = new JLabel("What's the problem?");
		formPanel.add(lblProblemHeading, "cell 0 4");
		problemArea = new JTextArea();
		problemArea.setLineWrap(true);
		problemArea.setWrapStyleWord(true);

		JScrollPane problemAreaPane = new JScrollPane(problemArea);
		formPanel.add(problemAreaPane, "cell 0 5,grow");

		JLabel lblA = new JLabel("Enter a short description of the problem.");
		lblA.setForeground(Color.DARK_GRAY);
		lblA.setHorizontalAlignment(SwingConstants.RIGHT);
		formPanel.add(lblA, "cell 0 6,alignx right");

		JLabel lblIncludeCurrent = new JLabel("Include Current:");
		lblIncludeCurrent.setForeground(Color.DARK_GRAY);
		lblIncludeCurrent.setHorizontalAlignment(SwingConstants.RIGHT);
		formPanel.add(lblIncludeCurrent, "cell 0 7,alignx left");

		JPanel includeCheckPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		includeCheckPanel.add(boardCheck);
		includeCheckPanel.add(blankCheck);

		// Without the MULTIPLE_MSS feature the MSS checkbox is never shown, and since it starts
		// unselected buildEntity never attaches MSS data in that case.
		if (ShaperApp.isLicensed(FeatureFlag.MULTIPLE_MSS)) {
			includeCheckPanel.add(mssCheck);
		}

		includeCheckPanel.setForeground(Color.DARK_GRAY);
		formPanel.add(includeCheckPanel, "cell 0 8,alignx left");

		JPanel pendingContent = new JPanel();
		getContentPane().add(pendingContent, CARD_PENDING);

		// Indeterminate because postReport gives no progress while it waits on the network.
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		GroupLayout gl_formPending = new GroupLayout(pendingContent);
		gl_formPending.setHorizontalGroup(
				gl_formPending.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_formPending.createSequentialGroup()
						.addGap(149)
						.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(155, Short.MAX_VALUE))
				);
		gl_formPending.setVerticalGroup(
				gl_formPending.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_formPending.createSequentialGroup()
						.addGap(82)
						.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(176, Short.MAX_VALUE))
				);
		pendingContent.setLayout(gl_formPending);

		JPanel successCard = new JPanel();
		getContentPane().add(successCard, CARD_SUCCESS);
		successCard.setLayout(new MigLayout("fill",
				"[307px]",
				"[80px]"));

		JLabel lblThanksLlBe = new JLabel("Thanks! We'll be in touch shortly.");
		successCard.add(lblThanksLlBe, "cell 0 0,alignx center,aligny center");

		// Has no text of its own here; showSuccess toggles its visibility based on description
		// length.
		confirmationLabel = new JLabel();
		successCard.add(confirmationLabel, "cell 0 1,alignx center,aligny top");
		
		JButton btnNewButton = new JButton("Goodbye");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		successCard.add(btnNewButton, "cell 0 2,alignx center");
		
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, CARD_ERROR);
		panel.setLayout(new MigLayout("fill", "[]", "[][][][]"));

		JLabel lblHisoops = new JLabel("Sorry, we weren't able to send your problem report at this time.");
		panel.add(lblHisoops, "cell 0 0,alignx center");

		JLabel lblNotAbleTo = new JLabel("You are probably not connected to the internet.");
		panel.add(lblNotAbleTo, "cell 0 1,alignx center");

		JPanel retryInstructionPane = new JPanel(new BorderLayout());
		JLabel lblPleaseTryAgain = new JLabel("Please try again when your computer has internet access, or you can create a");
		lblPleaseTryAgain.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel lblE = new JLabel(".zip file by clicking the button below, transfer the file to a USB key and email it");
		lblE.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel lblToUsAt = new JLabel("to us at info@foilcraft.example from another computer with internet access.");
		lblToUsAt.setHorizontalAlignment(SwingConstants.CENTER);
		retryInstructionPane.add(lblPleaseTryAgain, BorderLayout.NORTH);
		retryInstructionPane.add(lblE, BorderLayout.CENTER);
		retryInstructionPane.add(lblToUsAt, BorderLayout.SOUTH);
		panel.add(retryInstructionPane, "cell 0 2,alignx center");

		JPanel errorButtonPane = new JPanel();
		JPanel errorZipPane = new JPanel();
		JPanel errorContinuePane = new JPanel();
		errorButtonPane.setLayout(new BorderLayout());

		// Returns to the form card, where the earlier name, email and description are still in
		// their fields for another attempt.
		JButton btnContinue = new JButton("Continue");
		btnContinue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				showCard(CARD_FORM);

			}
		});
		errorContinuePane.add(btnContinue);

		JButton zipButton2 = new JButton(ZIP_LABEL);
		zipButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				showCard("Create .zip file");
			}
		});
		errorZipPane.add(zipButton2);

		errorButtonPane.add(errorZipPane, BorderLayout.LINE_START);
		errorButtonPane.add(errorContinuePane, BorderLayout.LINE_END);

		panel.add(errorButtonPane, BorderLayout.SOUTH);

		// Built last because its constructor packs the dialog, which should happen once every card
		// exists.
		ZipSavePanel zipPanel = new ZipSavePanel(this);
		getContentPane().add(zipPanel, ZIP_LABEL);


	} 

	/**
	 * Hides and then releases the dialog's native resources; used by Cancel on the form and
	 * Goodbye on the success card.
	 */
	private void close() {
		setVisible(false);
		dispose();
	} 

	/**
	 * The confirmation label is shown only for short descriptions, as decided by ReportSender
	 * against SHORT_LIMIT.
	 */
	private void showSuccess(boolean shortDescription) {
		confirmationLabel.setVisible(shortDescription);
		showCard(CARD_SUCCESS);
	}

	private void showError() {
		showCard(CARD_ERROR);
	}

	/**
	 * Builds the environment text: platform and version lines always, plus username, plan and
	 * machine lines only when a license is present, all separated by "\n".
	 */
	private String buildSystemInfo() {
		License license = ShaperApp.getLicenseManager().getLicense();
		String environment = "Platform: " + Platform2.describe();
		environment += "\nVersion: " + ShaperApp.version;
		if (license != null) {
			environment += "\nUsername: " + license.getUsername();
			environment += "\nPlan: " + license.getPlan();
			environment += "\nMachine: " + license.getSystem();
		}
		return environment;
	}

	private void showCard(String cardName) {
		cards.show(getContentPane(), cardName);
	}

	/**
	 * Switches to the pending card, gathers the log file and environment, then hands everything to
	 * a ReportSender thread; the final card is chosen by that thread once posting finishes.
	 */
	private void submitReport(String name, String email, String description) {

		// The pending card goes up before any work so the user sees progress while the report is
		// prepared and sent.
		showCard(CARD_PENDING);
		File logFile = null;
		String logFileString = "Unresolvable";

		try {
			// If the canonical path cannot be resolved, fileName stays "Unresolvable" and that
			// text is still sent as the fileName part.
			logFile = ShaperApp.getLogFile();
			logFileString = logFile.getCanonicalPath();
		} catch (IOException e) {
			ShaperApp.logger.finest("Cannot get path from log File" + e.getMessage());

		} 

		String environment = buildSystemInfo();
		// The full version-with-date string is passed in the userAgent slot and becomes the
		// User-Agent header of every request.
		ReportSender reportSender = new ReportSender(helpUrl, name, email, description, 
										environment, logFileString, logFile, 
										VersionInfo.getFullVersionWithDate(), this.boardFile, this.blankFile, mssData);

		// start rather than run, so the blocking HTTP calls happen on a separate thread and the
		// dialog stays responsive.
		reportSender.start();



	}

	/**
	 * Creates a ZIP file on disk with the information needed to investigate the problem
	 * 
	 * @param saveLocation
	 * @return
	 * @throws IOException
	 */
	private File writeZip(File saveLocation) throws IOException {
		// saveLocation is used as the parent directory; the archive name comes from zipFileName.
		File zipFile = new File(saveLocation, zipFileName());
		ShaperApp.logger.info("Writing zip to " + zipFile.getPath());
		// FileOutputStream truncates an existing file, so a second report saved to the same folder
		// on the same day replaces the first.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));

		File logFile = ShaperApp.getLogFile();
		if(logFile != null) {
			// Entry names are the files' own names; ZipOutputStream throws a ZipException, an
			// IOException, if two entries share a name, for example a board and blank file with
			// the same name.
			out.putNextEntry(new ZipEntry(logFile.getName()));
			byte[] data = Files.readAllBytes(logFile.toPath());
			out.write(data, 0, data.length);
			out.closeEntry();
		}

		// Unlike the HTTP upload, the zip includes every non-null file and the MSS text regardless
		// of the checkbox states.
		if(this.boardFile != null) {
			out.putNextEntry(new ZipEntry(this.boardFile.getName()));
			byte[] data = Files.readAllBytes(this.boardFile.toPath());
			out.write(data, 0, data.length);
			out.closeEntry();
		}

		if(blankFile != null) {
			out.putNextEntry(new ZipEntry(blankFile.getName()));
			byte[] data = Files.readAllBytes(blankFile.toPath());
			out.write(data, 0, data.length);
			out.closeEntry();
		}

		if(mssData != null) {
			out.putNextEntry(new ZipEntry("mss"));
			// getBytes with no argument encodes using the platform default charset.
			byte[] data = mssData.getBytes();
			out.write(data, 0, data.length);
			out.closeEntry();
		}

		// The problem-report entry holds the trimmed name, email and description, in that order,
		// separated by "\n".
		if(problemArea != null && nameField != null && emailField != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(nameField.getText().trim());   sb.append("\n");
			sb.append(emailField.getText().trim());  sb.append("\n");
			sb.append(problemArea.getText().trim());

			out.putNextEntry(new ZipEntry("problem-report"));
			byte[] data = sb.toString().getBytes();
			out.write(data, 0, data.length);
			out.closeEntry();

		}

		// Closing writes the zip central directory; without it the archive cannot be opened.
		out.close();

		return zipFile;
	}

	/**
	 * Builds the zip-success card showing the saved path and registers it under CARD_ZIP_SUCCESS;
	 * the caller must then call showCard to display it.
	 */
	private void showZipSaved(String fileName) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(3,1));

		JPanel saveLabel = new JPanel();

		JLabel lblSavedToLocation = new JLabel("Zip file successfully saved to:");
		lblSavedToLocation.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel lblLongLocation = new JLabel(fileName);
		lblLongLocation.setHorizontalAlignment(SwingConstants.CENTER);

		saveLabel.add(lblSavedToLocation);
		saveLabel.add(lblLongLocation);

		JPanel text = new JPanel();
		JLabel lblContactAddress = new JLabel("Email this to us at info@foilcraft.example when you have internet access");
		lblContactAddress.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel lblAndWeWill = new JLabel("and we will get back to you as soon as possible.");
		lblAndWeWill.setHorizontalAlignment(SwingConstants.CENTER);

		text.add(lblContactAddress);
		text.add(lblAndWeWill);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			// ok button listener
			public void actionPerformed(ActionEvent arg0) {


				setVisible(false);
				dispose();
			}
		});
		buttonPane.add(okButton);

		panel.add(saveLabel);
		panel.add(text);
		panel.add(buttonPane);

		// Registration happens each time a zip is saved, so the card always reflects the latest
		// path.
		getContentPane().add(panel, CARD_ZIP_SUCCESS);

		return;
	}

	/**
	 * The name carries the current date as day, abbreviated month and four-digit year, so it
	 * changes only once per day.
	 */
	private String zipFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		String date = sdf.format(new Date());

		return "Foilcraft-problem-report-" + date + ".zip";
	}

	/**
	 * Background thread that validates the collected fields and posts the report; its fields are
	 * copied in the constructor so later edits to the form do not affect a send in progress.
	 */
	final class ReportSender extends Thread {


		/**
		 * A description of 140 characters or fewer makes showSuccess display the confirmation
		 * label.
		 */
		private static final int SHORT_LIMIT = 140;
		private static final int MEDIUM_LIMIT = 200;
		private static final int LONG_LIMIT = 500;


		private HttpPost postRequest;
		private String url;
		private String name;
		private String email;
		private String description;
		private String environment;
		private String fileName;
		private File logFile;
		private File boardFile;
		private File blankFile;
		private String mssData;
		private String userAgent;

		public ReportSender(String url, 
				String name, 
				String email, 
				String description, 
				String environment,
				String fileName,
				File logFile, 
				String userAgent,
				File boardFile, 
				File blankFile,
				String mssData) {

			this.url = url;
			this.name = name;
			this.email = email;
			this.description = description;
			this.environment = environment;
			this.fileName = fileName;
			this.logFile = logFile;
			this.userAgent = userAgent;
			this.boardFile = boardFile;
			this.blankFile = blankFile;
			this.mssData = mssData;
		}

		/**
		 * Returns null when every check passes, otherwise one message listing the problems. User
		 * fields are checked first, in the order email, description, name, each missing one adding
		 * an indented label line; for example an empty name alone adds "    Name". A missing or
		 * absent log file adds its own notice.
		 */
		private String validateFields(String url, String name, String email, String description, 
								String environment, String fileName,
								File logFile, String userAgent) {

	        boolean success = true;

			String space = "    ";
	        final String[][] stringFields = { { email, "Email Address" },
	                { description, "Problem Description" },
	                { name, "Name" }
	        };

	        StringBuilder errorString = new StringBuilder();
			for (String[] ar : stringFields) {
				String f = ar[0];
				String label = ar[1];
				if (f == null || f.length() == 0) {
					success = false;
	                errorString.append(space + label + NEWLINE);
				}
			}

			if (logFile == null || !logFile.exists()) { 
				success = false;
				errorString.append("Your Foilcraft Log file has problems. " + NEWLINE 
							+ " Please notify Foilcraft. ");
			}

			// These values come from code rather than the user; each null or empty one is logged
			// as severe and appends the full error block again, so two failing entries produce the
			// block twice.
			final String[][] strings = { 
										{url, "Help Report URL"},
					                     {environment, "environment"},
					                     {fileName, "fileName"},
					                     {userAgent, "User Agent"}, 
			};
	
			for (String[] ar : strings) {
				String s = ar[0];
				String label = ar[1];
				if (s == null || s.length() == 0) {
					success = false;
					String msg = (s == null) ? " is null" : " is empty";
					ShaperApp.logger.severe("Problem Report parameter " + label + msg);
	                errorString.append("Error encountered creating your Problem Report. " + NEWLINE 
								  + " Please email your Foilcraft log file to Foilcraft." + NEWLINE);
					if(logFile != null) {
						errorString.append("Your log file is located here: " + logFile.getAbsolutePath());
					}
				}
			}


			StringBuilder error = new StringBuilder();

			if (!success) {
				error.append("Some of your Problem Report is missing." + NEWLINE);
				error.append("Please ensure the following fields are filled out:" + NEWLINE);
				error.append(errorString);

			}

	        // The header lines are added only when a check failed, so an empty builder means the
	        // report is valid.
	        return error.length() == 0 ? null : error.toString();

		} // end field validation


		/**
		 * Thread entry point: validates, posts the full report, and on any non-200 result posts
		 * once more with only name, email, description and environment before picking the success
		 * or error card.
		 */
		public void run() {
			// Preferences are serialised before validation, so this work happens even if
			// validation then rejects the report.
			String preferencesJson = new PreferenceTransfer(ShaperApp.preferences).toJsonString();
			String validationError = validateFields(url, name, email, description, environment, fileName, logFile, userAgent);

			// On a validation failure the message is shown and the form card replaces the pending
			// card so the user can correct the fields.
			if (validationError != null) {
				JOptionPane.showMessageDialog(null, validationError , "Error", JOptionPane.ERROR_MESSAGE);
				showCard(CARD_FORM);	
				return;
			}


			boolean complete = false;

			Random rGen = new Random();
			// nextInt may return a negative value; the same ID goes into the log and into the
			// posted name so the two attempts can be matched up.
			int randRID = rGen.nextInt();



			// Post entire report

			String explanation = "Posting Problem Report ID " + randRID + " to: " + url;
			ShaperApp.logger.info(explanation);

			// The report ID is appended to the name, so the server receives, for example, "Ann
			// report id: 42" for name Ann and ID 42.
			String nameRID = name + " report id: " + randRID;
			int statusCode = postReport(url, nameRID ,
					email, description,
					environment, fileName,
					logFile, userAgent,
					preferencesJson,
					boardFile, blankFile,
					mssData,
					TIMEOUT_SECONDS);

			// Any status other than 200, including 0 from a timeout or connection error, triggers
			// the single retry.
			if (statusCode != 200) {
	        	ShaperApp.logger.severe("Problem Report Error posting report with attachments." + explanation);
				//      try without attachments
				String nameRID2 = name + " report id: " + randRID;
				// The prefix tells the recipient that the attachment upload failed; it changes the
				// description field itself, not just this call.
				description = " report with attachments failed. " + NEWLINE + description ;
				statusCode = postReport(url, nameRID2 ,
							email, description, 
							environment, null, 
							null, userAgent,
							null, // preferencesJson
							null, null, // boardFile, blankFile
							null, // mssData
							TIMEOUT_SECONDS); // timeout seconds 
				complete = statusCode == 200;

			} else {
				complete = true;
			}

			// Measured after the optional prefix, so a retried report counts the prefix toward the
			// 140-character limit.
			boolean shortDescription = ( description.length() <= SHORT_LIMIT);

			if (complete) {
				showSuccess(shortDescription);
			} else {
				showError();
			}


		} // end run

		/**
		 * Alternative send sequence that retries only on status 500: first without log,
		 * preferences, files or MSS but keeping fileName, then with a GET to the same URL. The GET
		 * result is only logged and never marks the report complete, so reaching that step always
		 * ends on the error card.
		 */
		public void sendReport() {
			String preferencesJson = new PreferenceTransfer(ShaperApp.preferences).toJsonString();
				
			String validationError = validateFields(url, name, email, description, environment, fileName, logFile, userAgent);

			if (validationError != null) {
				JOptionPane.showMessageDialog(null, validationError , "Error", JOptionPane.ERROR_MESSAGE);
				showCard(CARD_FORM);	
				return;
			}


			boolean complete = false;


			ShaperApp.logger.info("Posting Problem Report to: " + url) ;
			int statusCode = postReport(url, name ,
					email, description,
					environment, fileName,
					logFile, userAgent,
					preferencesJson,
					boardFile, blankFile,
					mssData,
					TIMEOUT_SECONDS);

			boolean shortDescription = ( description.length() <= SHORT_LIMIT);

			if ( statusCode == 200 ) {
				complete = true;
			} else {

				ShaperApp.logger.fine("Problem report POST to " + url + " failed. Status Code =" + statusCode);

				// Other failures, such as 404 or 0 from a connection error, skip both fallbacks
				// and go straight to the error card.
				if( statusCode == 500 ) {

					//      try without log information
					int lastStatusCode = postReport(url, name ,
								email, description, 
								environment, fileName, 
								null, userAgent,
								null, // preferencesJson
								null, null, // boardFile, blankFile
								null, // mssData
								TIMEOUT_SECONDS); // timeout seconds 
					if ( lastStatusCode == 200 ) {
						ShaperApp.logger.fine("Problem report POST to " + url + " w/o log file succeeded. Status Code =" + lastStatusCode);
						complete = true;
					} else {

						// Last ditch effort, send a get request 
						lastStatusCode= pingHelpUrl(url, name ,
												email, description,
												environment, fileName, 
												null, userAgent);
						if ( lastStatusCode != 200 ) {
							ShaperApp.logger.fine("Problem Report GET failed. Status Code =" + lastStatusCode);
						} else {
							ShaperApp.logger.fine("Problem Report GET succeeded. Status Code =" + lastStatusCode);
						}

					}

				}
			}

			if (complete) {
				showSuccess(shortDescription);
			} else {
				showError();
			}
		} // end sendReport


	} // end ReportSender

	/**
	 * Card that lets the user choose a folder and write the report archive there; it calls back
	 * into the owning dialog to switch cards and to write the zip.
	 */
	class ZipSavePanel extends JPanel {
		ProblemReportDialog owner;
		File selectedFile;
		JTextArea pathArea;
		final JFileChooser fileChooser;
		
		protected ZipSavePanel(final ProblemReportDialog owner) {
			this.owner = owner;
			this.fileChooser = new JFileChooser();
			// Restricted to directories, since the zip name is generated rather than typed.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);


			// Three stacked rows: heading, instructions and the location and button row;
			// getContentPane on the next line resolves to the enclosing dialog's, as JPanel has no
			// such method, so the border padding goes on the whole dialog.
			setLayout(new GridLayout(3,1));
			((JComponent)getContentPane()).setBorder(
					BorderFactory.createEmptyBorder(10,10,10,10)
					);

			JLabel label1 = new JLabel("Choose a location to save a .zip file of your problem report.");
			label1.setHorizontalAlignment(SwingConstants.CENTER);

			JPanel text = new JPanel();
			JLabel instr1 = new JLabel("Email this file to us at info@foilcraft.example when your computer has internet");
			instr1.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel instr2 = new JLabel(" access or you can transfer it on a USB key and email it to us from");
			instr2.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel instr3 = new JLabel(" another computer with internet access.");
			instr3.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel instr4 = new JLabel("We will get back to you as soon as possible.");
			instr4.setHorizontalAlignment(SwingConstants.CENTER);	


			text.add(instr1);
			text.add(instr2);
			text.add(instr3);
			text.add(instr4);


			JPanel mid = new JPanel();

			JPanel savePane = new JPanel();

			JButton saveLocationButton = new JButton("Choose location");
			saveLocationButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {

					File startDir = new File(System.getProperty("user.home"));
					// The chosen file is kept as selectedFile and later passed to writeZip, which
					// treats it as the parent directory; cancelling leaves the previous choice in
					// place.
					File chosen = ShaperApp.chooseSaveFile(startDir, zipFileName());

					if (chosen != null) {
						selectedFile = chosen;
						pathArea.setText(selectedFile.getPath());
					} 

				}

			});

			pathArea = new JTextArea(1, 20);
			pathArea.setEditable(false);

			savePane.add(pathArea);
			savePane.add(saveLocationButton);

			JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton sendButton = new JButton("Save");

			sendButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent arg0) {

					// Save does nothing until a location has been chosen.
					if (selectedFile != null) {
						File zipFile;

						try {
							// showZipSaved must register the success card before showCard can
							// display it, so this order matters.
							zipFile = writeZip(selectedFile);
							showZipSaved(zipFile.getPath());
							owner.showCard(CARD_ZIP_SUCCESS);

						} catch (IOException e) {

							// On failure the trace goes to standard error and the zip panel stays
							// up, so the user can choose another location.
							e.printStackTrace();
						}


					} 

				}
			});

			JButton cancelButton = new JButton("Cancel");

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Returns to the form card without writing anything.
					owner.showCard(CARD_FORM);
				}
			});

			buttonPane.add(cancelButton);

			buttonPane.add(sendButton);

			add(label1);
			add(text);
			mid.add(savePane);
			mid.add(buttonPane);
			add(mid);

			owner.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Sizes the dialog to the preferred size of its largest card, replacing the bounds set
			// at the start of buildUi.
			owner.pack();

		} /* end of ZipSavePanel constructor */

	} /* end of Inner Class ZipSavePanel */

} // end ProblemReportDialog

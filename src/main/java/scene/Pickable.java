package scene;

/**
 * picking of objects on the renderer.
 */
public interface Pickable
{
    /**
     * pick a point in this.
     *
     * @param ctx
     *            The picking context of the pick operation
     */
    public void pick(PickContext ctx);
}

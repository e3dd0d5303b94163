/*
 * Holds gravity state: six candidate directions, one along each positive and negative axis with
 * magnitude 9.81, a current direction chosen among them, and a weakly held list of listeners to be
 * told of changes. Each direction carries its own sample accumulator.
 */
package app.core;

/**Gravity model.
 *
 */
public final class GravityModel {
    /**Listeners broadcaster.
     *
     */
    public final WeakList<Listener> listeners;
    public final Vector3 vector;
    /**Possible gravity directions.
     *
     */
    public final GravityDirection[] directions;
    /**Current gravity direction.
     *
     */
    public GravityDirection currentGravity;

    /**
     * Gravity model change listener.
     */
    public static interface Listener {
        public abstract void onChanged();
    }

    /**
     * Gravity model.
     */
    public GravityModel() {
        vector = new Vector3();
        listeners = new WeakList<Listener>();
        // Indexes 0 to 5 hold +x, -x, +y, -y, +z and -z in that order.
        directions = new GravityDirection[6];
        GravityDirection[] gravityArray = directions;
        gravityArray[0] = new GravityDirection(new Vector3(9.81d, 0.0d, 0.0d));
        gravityArray[1] = new GravityDirection(new Vector3(-9.81d, 0.0d, 0.0d));
        gravityArray[2] = new GravityDirection(new Vector3(0.0d, 9.81d, 0.0d));
        gravityArray[3] = new GravityDirection(new Vector3(0.0d, -9.81d, 0.0d));
        gravityArray[4] = new GravityDirection(new Vector3(0.0d, 0.0d, 9.81d));
        gravityArray[5] = new GravityDirection(new Vector3(0.0d, 0.0d, -9.81d));
    }

    /**
     * Gravity direction.
     */
    public final class GravityDirection {
        private GravityModel owner;
        public SampleAccumulator tracker;
        public Vector3 gravity;

        /**
         * Gravity direction for {@code gravity} vector.
         */
        public GravityDirection(Vector3 gravity) {
            // GravityDirection is an inner class, so it can only be built through a GravityModel
            // instance, whose reference is kept here.
            this.owner = GravityModel.this;
            this.gravity = gravity;
            this.tracker = new SampleAccumulator((byte) 0);
        }
    }
}

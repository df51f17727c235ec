/*
 * Holds one State given at construction and reports it; isPending is true only when that state is
 * a PendingState.
 */
package unnamed;

public final class StateHolder
extends BaseModel
implements StateSource {
    private State state = null;

    public StateHolder(State state) {
        this.state = state;
    }

    public final boolean isPending() {
        return this.state instanceof PendingState;
    }

    @Override
    public final State getCurrentState() {
        return this.state;
    }
}

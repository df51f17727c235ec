package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Compatibility options: the challenge view, the eight data field length limits, the response
 * field names and the v1 switches.
 */
public final class BackwardCompatibility {
    private final ViewSpec challenge = new ViewSpec();
    private final List dataFields = new ArrayList();
    private final ResponseFieldNames activationResponse = new ResponseFieldNames();
    private final SynchronizeTimeResponse syncTimeResponse = new SynchronizeTimeResponse();
    private boolean advancedActivationV1;
    private boolean checksumV1;

    public BackwardCompatibility() {
        for (int i = 0; i < 8; ++i) {
            this.dataFields.add(new DataField());
        }
    }

    public final ViewSpec getChallenge() {
        return this.challenge;
    }

    public final List getDataFields() {
        return this.dataFields;
    }

    public final ResponseFieldNames getResponseKeys() {
        return this.activationResponse;
    }

    public final SynchronizeTimeResponse getSyncTimeResponse() {
        return this.syncTimeResponse;
    }

    public final void setAdvancedActivationV1(boolean advancedActivationV1) {
        this.advancedActivationV1 = advancedActivationV1;
    }

    public final void setChecksumV1(boolean checksumV1) {
        this.checksumV1 = checksumV1;
    }

    /** The limits of a single data field: those of the first slot. */
    public final DataField getDefaultLimits() {
        return (DataField) this.dataFields.get(0);
    }
}

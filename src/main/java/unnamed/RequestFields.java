package unnamed;

/**
 * The placeholders of the eight data fields (DTF1 to DTF8) in a request template.
 */
public final class RequestFields {

	public static String[] placeholders = { "%_DTF1_%", "%_DTF2_%", "%_DTF3_%", "%_DTF4_%", "%_DTF5_%", "%_DTF6_%",
			"%_DTF7_%", "%_DTF8_%" };

	private RequestFields() {
	}
}

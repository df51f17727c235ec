/*
 * Checks ContextDataManager's static store, where values are keyed by type and origin, may also
 * carry a flow step, and are kept either for the session or until everything is cleared. The store
 * is static and shared between tests, so clearAll runs first. The test then reads values back by
 * origin and step, replaces one, and clears by scope.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager.FlowStep;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

public class ContextDataManagerTest {

	@Test
	public void valuesAreReadByOriginAndClearedByScope() {
		ContextDataManager.clearAll();
		ContextDataManager.addSessionContextWithOrigin("scanned", Type.CHALLENGE, Origin.SCANNER);
		ContextDataManager.addSessionContextWithOrigin("typed", Type.CHALLENGE, Origin.UI);
		ContextDataManager.addSessionContextWithStep("3", Type.ACTION_INDEX, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP);
		ContextDataManager.addContextWithOrigin("SN1", Type.SERIAL_NUMBER, Origin.NOTIFICATION);

		assertEquals("typed", ContextDataManager.getSessionContext(Type.CHALLENGE, Origin.UI));
		// Origins are tried in the given order. SERVER has no value, so UI answers with "typed"
		// and SCANNER is never reached.
		assertEquals("typed", ContextDataManager.getFirstSessionContext(Type.CHALLENGE, new Origin[] { Origin.SERVER, Origin.UI, Origin.SCANNER }));
		assertNull(ContextDataManager.getSessionContext(Type.CHALLENGE, Origin.SERVER));
		assertEquals("3", ContextDataManager.findSessionContext(Type.ACTION_INDEX, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP));
		// findSessionContext also matches the step, so the same type and origin under another step
		// give null.
		assertNull(ContextDataManager.findSessionContext(Type.ACTION_INDEX, Origin.UNDEFINED, FlowStep.UNDEFINED));

		// a second value under the same type and origin replaces the first
		ContextDataManager.addSessionContextWithOrigin("rescanned", Type.CHALLENGE, Origin.SCANNER);
		assertEquals("rescanned", ContextDataManager.getSessionContext(Type.CHALLENGE, Origin.SCANNER));

		ContextDataManager.clearSessionContexts();
		// Only session values are dropped here. The value added with addContextWithOrigin
		// survives, but only under its own origin.
		assertNull(ContextDataManager.getSessionContext(Type.CHALLENGE));
		assertEquals("SN1", ContextDataManager.getContextWithOrigin(Type.SERIAL_NUMBER, Origin.NOTIFICATION));
		assertNull(ContextDataManager.getContextWithOrigin(Type.SERIAL_NUMBER, Origin.UI));

		ContextDataManager.clearAll();
		assertNull(ContextDataManager.getContext(Type.SERIAL_NUMBER));
	}
}

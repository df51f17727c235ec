package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The transaction job from the main menu against the stand-in server on the configuration's port
 * 18080: a wrong password fetches nothing; with the right one the list comes, its first
 * transaction is signed (the server checks the signature), the one left is rejected, and the
 * empty list returns to the main menu. A single transaction opens at once; once a rejection of it
 * failed, its cancel returns to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobTest {

	@Test
	public void aListedTransactionIsSignedAndTheOtherRejected() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		final StandInServer server = StandInServer.start(18080, AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData()));
		try {
			server.addTransaction(serial, "100 EUR", "FR7630001");
			server.addTransaction(serial, "20 EUR", "DE89370400");
			view.send(8, 7);
			view.fields.put(2, "9999");
			assertTrue(view.send(17, 13) instanceof StatusMessage);
			view.fields.put(2, "1357");
			view.send(17, 13);
			view.send(200, 8);
			view.send(17, 20);
			assertTrue(((StatusMessage) view.send(10, -1)).getMessage().startsWith("Transaction signed."));
			view.send(-1, 13);
			view.send(200, 8);
			assertEquals("Transaction rejected.", ((StatusMessage) view.send(31, -1)).getMessage());
			view.send(-1, 1);
			assertEquals(1, view.screen);
		} finally {
			server.stop();
		}
	}

	@Test
	public void theOnlyTransactionOpensAtOnceAndItsCancelAfterAFailedRejectionEndsTheFlow() throws Exception {
		final JobDriver view = new JobDriver();
		final String serial = view.activate("en");
		final StandInServer server = StandInServer.start(18080, AppHelpers.fromHex(FlowManager.getConfiguration().getActivations().getApplicationData()));
		try {
			server.addTransaction(serial, "100 EUR", "FR7630001");
			view.send(8, 7);
			view.fields.put(2, "1357");
			view.send(17, 8);
			// the network is lost: the rejection fails, and dismissing its error leaves the transaction shown
			server.stop();
			assertTrue(view.send(31, -1) instanceof StatusMessage);
			AbstractFlowManager.getInstance().handleBack();
			assertEquals(8, view.screen);
			view.send(0, 1);
		} finally {
			server.stop();
		}
	}
}

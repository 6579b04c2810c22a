/*
 * Runs the flow once, end to end, with a null URL, printing the versions and then both balances
 * before and after the payment comes due.
 */
package example;

import com.icodici.crypto.PrivateKey;

import disc.AdvancePayment;
import disc.DISC;
import disc.Party;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

/**
 * A state's root party gets its emission, creates a supplier and pays it in advance.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        PrivateKey rootKey = new PrivateKey();
        PrivateKey supplierKey = new PrivateKey();
        DISC disc = new DISC(null, rootKey);
        System.out.println("API " + disc.getApiVersion() + ", backend " + disc.getBackendVersion());

        Party root = disc.initialEmission("Treasury", "state-1", new BigDecimal(1000), rootKey).approve(rootKey);
        Party supplier = root.createParty(rootKey, "Supplier", supplierKey.getPublicKey());
        AdvancePayment payment = root.createAdvancePayment(rootKey, supplier, new BigDecimal(300),
                ZonedDateTime.now().plusSeconds(1), "order-1");
        System.out.println("scheduled: root " + root.getBalance() + ", supplier " + supplier.getBalance());

        // Waits past the one-second schedule so that the payment has come due before the balances
        // are read again.
        Thread.sleep(1500);
        System.out.println("performed: " + payment.getTransferredAmount() + " transferred, root " + root.getBalance()
                + ", supplier " + supplier.getBalance());
        disc.close();
    }
}

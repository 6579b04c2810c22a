/*
 * Exercises the DISC client end to end. Each test starts with a fresh client on a random test: URL
 * and an approved root party holding 100 unbound tokens, and closes the client afterwards.
 * Balances are checked through assertTokens as bound and unbound totals, and most tests first
 * create a sub-party under root owned by partyKey. Tests of scheduled payments sleep just past the
 * due time before checking that tokens moved. The event tests sleep before reading the thread-safe
 * lists their subscribers fill.
 */
package disc;

import com.icodici.crypto.PrivateKey;
import com.icodici.disc.i2.dip.InternalErrorException;

import disc.errors.InsufficientFundsException;
import disc.errors.RegistrationException;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DISCTest {
    /**
     * Shared by all tests: root's owner key, also given to the client.
     */
    static final PrivateKey rootKey = new PrivateKey();
    /**
     * Owner key of each sub-party, and of the second emission in some tests.
     */
    static final PrivateKey partyKey = new PrivateKey();
    static final BigDecimal hundred = new BigDecimal(100);

    DISC disc;
    Party root;

    @BeforeEach
    void emit() {
        // each test takes a fresh ledger of the backend stand-in
        disc = new DISC("test:" + UUID.randomUUID(), rootKey);
        // Approving with the key named in the emission makes root the top party, holding 100
        // unbound tokens.
        root = disc.initialEmission("root", "state", hundred, rootKey).approve(rootKey);
    }

    @AfterEach
    void close() {
        // events() has already closed the client once, so this second close must not throw for
        // that test to pass.
        disc.close();
    }

    /**
     * BigDecimal.equals also compares scale, so 100 and 100.00 would count as different here.
     */
    static void assertTokens(int bound, int unbound, Party party) {
        Balance balance = party.getBalance();
        assertEquals(new BigDecimal(bound), balance.boundTokensTotal());
        assertEquals(new BigDecimal(unbound), balance.unboundTokensTotal());
    }

    @Test
    void versions() {
        // Checks only the shape: digits, a dot, digits, then anything, so 1.2 and 1.2.3-beta both
        // match.
        assertTrue(disc.getApiVersion().matches("\\d+\\.\\d+.*"));
        assertFalse(disc.getBackendVersion().isEmpty());
        // The string getter must agree with the version object's field.
        assertEquals(disc.backendVersion().getVersion(), disc.getBackendVersion());
    }

    @Test
    void initialEmission() {
        InitialEmissionContract emission = disc.initialEmission("second", "state2", hundred, partyKey);
        assertEquals("state2", emission.getStateContractId());
        assertEquals(hundred, emission.initialAmount());
        Party party = emission.approve(partyKey);
        assertEquals("second", party.getName());
        assertTokens(0, 100, party);
        // A zero emission is expected to be refused with IllegalArgumentException when approved.
        assertThrows(IllegalArgumentException.class,
                () -> disc.initialEmission("zero", "state3", BigDecimal.ZERO, partyKey).approve(partyKey));
    }

    @Test
    void partyData() {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // For a party, the blockchain id and the program's id are the same.
        assertEquals(root.getBlockchainId(), root.getId());
        assertEquals("root", root.getName());
        assertEquals("state", sub.getStateContractId());
        assertEquals(partyKey.getPublicKey(), sub.getPublicKey());
        // The key address is the string form of the public key's long address.
        assertEquals(partyKey.getPublicKey().getLongAddress().toString(), sub.getKeyAddress());
        // A root party's parent comes back as null, not as an exception.
        assertNull(root.getParentParty());
        assertEquals(root.getId(), sub.getParentParty().getId());
    }

    @Test
    void createParty() {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        assertTrue(sub.isApprovedByBlockchain());
        assertTokens(0, 0, sub);
        // only the parent's key may create its sub-parties
        assertThrows(InternalErrorException.class, () -> sub.createParty(rootKey, "subsub", rootKey.getPublicKey()));
    }

    @Test
    void balanceRecalculates() throws Exception {
        Balance balance = root.getBalance();
        // Binds 30 of root's 100 tokens to a payment due tomorrow.
        root.createAdvancePayment(rootKey, root.createParty(rootKey, "sub", partyKey.getPublicKey()), new BigDecimal(30),
                ZonedDateTime.now().plusDays(1), "order");
        // The Balance fetched before the payment keeps its old totals until recalcuate() is
        // called.
        assertEquals(hundred, balance.unboundTokensTotal());
        // After it, the 30 are taken from the 100: 30 bound, 70 unbound.
        balance.recalcuate();
        assertEquals(new BigDecimal(30), balance.boundTokensTotal());
        assertEquals(new BigDecimal(70), balance.unboundTokensTotal());
    }

    @Test
    void advancePayment() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Due one second out, so the payment is still pending at the first checks.
        ZonedDateTime at = ZonedDateTime.now().plusSeconds(1);
        AdvancePayment payment = root.createAdvancePayment(rootKey, sub, new BigDecimal(40), at, "order");
        assertEquals(root.getId(), payment.getPayerParty().getId());
        assertEquals(sub.getId(), payment.getRecipientParty().getId());
        assertEquals(new BigDecimal(40), payment.getAmount());
        assertEquals("order", payment.getSubcontractId());
        // isEqual compares the instant only, so a change of zone or offset on the way back does
        // not fail the check.
        assertTrue(at.isEqual(payment.scheduledAt()));
        assertEquals(BigDecimal.ZERO, payment.getTransferredAmount());
        // The 40 stay bound until performed: 40 bound, 60 of the 100 unbound.
        assertTokens(40, 60, root);

        // 1.2 s passes the one-second due time; once performed, the 40 have left root and sit
        // unbound at sub.
        Thread.sleep(1200);
        assertEquals(new BigDecimal(40), payment.getTransferredAmount());
        assertTokens(0, 60, root);
        assertTokens(0, 40, sub);
    }

    @Test
    void updateAdvancePayment() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Due a day out, so the payment stays changeable for the whole test.
        ZonedDateTime at = ZonedDateTime.now().plusDays(1);
        AdvancePayment payment = root.createAdvancePayment(rootKey, sub, new BigDecimal(40), at, "order");
        // a smaller amount needs the recipient's key
        assertThrows(InternalErrorException.class, () -> payment.updateContract(BigDecimal.TEN, at, rootKey, null));
        // Raising 40 to 50 needs only the payer's key; the extra 10 are bound, leaving 50 bound
        // and 50 unbound.
        AdvancePayment updated = payment.updateContract(new BigDecimal(50), at, rootKey, null);
        // An update yields a new contract id under the same origin id.
        assertNotEquals(payment.getBlockchainId(), updated.getBlockchainId());
        assertEquals(payment.getOriginBlockchainId(), updated.getOriginBlockchainId());
        assertTokens(50, 50, root);
        // The replaced contract is no longer approved, yet refresh() leads from it to the newer
        // one.
        assertFalse(payment.isApprovedByBlockchain());
        assertEquals(updated.getBlockchainId(), payment.<AdvancePayment>refresh().getBlockchainId());
        // Raising 50 to 101 would bind 51 more while only 50 are unbound.
        assertThrows(InsufficientFundsException.class, () -> updated.updateContract(new BigDecimal(101), at, rootKey, null));
    }

    @Test
    void provisionPayment() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        ProvisionPayment payment = root.createProvisionPayment(rootKey, sub, new BigDecimal(40), ZonedDateTime.now().plusSeconds(1), "order");
        // A provision payment is not an AdvancePayment, so it offers no updateContract.
        assertFalse(payment instanceof AdvancePayment);
        assertEquals(BigDecimal.ZERO, payment.getTransferredAmount());
        assertTokens(40, 60, root);

        Thread.sleep(1200);
        assertEquals(new BigDecimal(40), payment.getTransferredAmount());
        assertTokens(0, 40, sub);
        // The generic lookup takes its type from the assignment; a contract of another type would
        // fail here with ClassCastException.
        ProvisionPayment found = disc.getContractByBlockchainId(payment.getBlockchainId());
        assertEquals(root.getId(), found.getPayerParty().getId());
        // Unpacking the binary form gives the same kind of payment back.
        assertInstanceOf(ProvisionPayment.class, disc.unpackBlockchainContract(payment.getBlockchainContractBinary()));
    }

    @Test
    void insufficientFunds() {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // 101 is more than root's 100 unbound tokens.
        assertThrows(InsufficientFundsException.class,
                () -> root.createAdvancePayment(rootKey, sub, new BigDecimal(101), ZonedDateTime.now(), "order"));
        // sub starts with no tokens, so even 1 is refused, for a payment and for a repayment
        // alike.
        assertThrows(InsufficientFundsException.class,
                () -> sub.createProvisionPayment(partyKey, root, BigDecimal.ONE, ZonedDateTime.now(), "order"));
        assertThrows(InsufficientFundsException.class, () -> sub.createRepaymentContract(partyKey, BigDecimal.ONE));
        // The refused attempts leave root's 100 unbound tokens untouched.
        assertTokens(0, 100, root);
    }

    @Test
    void acceptanceAct() {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // root is the customer and sub the performer; the act is tied to subcontract id order.
        AcceptanceAct act = root.createAcceptanceAct(sub, BigDecimal.TEN, "order", "work done");
        assertEquals(root.getId(), act.customerParty().getId());
        assertEquals(sub.getId(), act.performerParty().getId());
        assertEquals(BigDecimal.TEN, act.getAmount());
        assertFalse(act.isSignedByCustomer() || act.isSignedByPerformer());

        act.signWith(rootKey);
        assertTrue(act.isSignedByCustomer());
        // a key of neither party is refused
        assertThrows(InternalErrorException.class, () -> act.signWith(new PrivateKey()));
        assertFalse(act.isSignedByPerformer());
        // A copy unpacked from the binary form can also sign, and the performer's signature then
        // shows on a fresh lookup by id.
        AcceptanceAct unpacked = disc.unpackBlockchainContract(act.getBlockchainContractBinary());
        unpacked.signWith(partyKey);
        AcceptanceAct found = disc.getContractByBlockchainId(act.getBlockchainId());
        assertTrue(found.isSignedByPerformer());
        // Signing times are ordered: the customer signs no earlier than creation, the performer no
        // earlier than the customer.
        assertFalse(act.signedByCustomerAt().isBefore(act.createdAt()));
        assertFalse(act.signedByPerformerAt().isBefore(act.signedByCustomerAt()));
    }

    @Test
    void paymentHistory() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Due at once, so this payment and the provision payment both count as performed by the
        // time the history is read.
        AdvancePayment advance = root.createAdvancePayment(rootKey, sub, new BigDecimal(40), ZonedDateTime.now(), "order");
        root.createProvisionPayment(rootKey, sub, new BigDecimal(30), ZonedDateTime.now(), "other");
        // not yet due: no entry
        root.createAdvancePayment(rootKey, sub, BigDecimal.TEN, ZonedDateTime.now().plusDays(1), "order");
        // Shares subcontract id order with the first advance payment only, so it is listed under
        // that entry alone.
        AcceptanceAct act = root.createAcceptanceAct(sub, BigDecimal.TEN, "order", "work done");

        PaymentHistory history = sub.getPaymentHistory();
        assertEquals(sub.getId(), history.getOwner().getId());
        List<PaymentHistory.Entry> entries = history.getEntries();
        // Two performed payments; the advance due tomorrow is not yet in the history.
        assertEquals(2, entries.size());
        PaymentHistory.Entry first = entries.get(0), second = entries.get(1);
        assertEquals(PaymentHistory.EntryType.ADVANCE_PAYMENT, first.getType());
        assertEquals(new BigDecimal(40), first.amount());
        assertEquals(advance.getBlockchainId(), first.getPayment().getBlockchainId());
        assertEquals(1, first.acceptanceActs().size());
        assertEquals(act.getBlockchainId(), first.acceptanceActs().get(0).getBlockchainId());
        assertEquals(PaymentHistory.EntryType.PROVISION_PAYMENT, second.getType());
        assertEquals(new BigDecimal(30), second.amount());
        assertTrue(second.acceptanceActs().isEmpty());
        // Entries run oldest first by performance time.
        assertFalse(second.performedAt().isBefore(first.performedAt()));
        // the payer's history holds the same payments
        assertEquals(2, root.getPaymentHistory().getEntries().size());
    }

    @Test
    void repayment() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Due at once, giving sub 40 unbound tokens to repay from.
        root.createAdvancePayment(rootKey, sub, new BigDecimal(40), ZonedDateTime.now(), "order");
        // sub signs its own repayment with partyKey, and registering it binds 30 of sub's 40
        // tokens.
        RepaymentContract repayment = sub.createRepaymentContract(partyKey, new BigDecimal(30));
        assertEquals(sub.getId(), repayment.getParty().getId());
        // only the root party's key approves it
        assertThrows(RegistrationException.class, () -> repayment.approve(partyKey));
        // The refused approval leaves it unapproved.
        assertNull(repayment.getApprovedAt());
        // 30 bound for the repayment, 10 left unbound.
        assertTokens(30, 10, sub);

        // The listing by state contract id returns a separate object; approving through it shows
        // on the original, whose getApprovedAt asks the backend each time.
        RepaymentContract listed = disc.getRepaymentContratcs("state").get(0);
        assertEquals(new BigDecimal(30), listed.getAmount());
        listed.approve(rootKey);
        assertNotNull(repayment.getApprovedAt());
        // Approval moves the 30 bound tokens to root: sub keeps 10 unbound, and root has its 100
        // minus the 40 paid plus the 30 repaid, 90.
        assertTokens(0, 10, sub);
        assertTokens(0, 90, root);
        assertInstanceOf(RepaymentContract.class, disc.getContractByBlockchainId(repayment.getBlockchainId()));
        // Another state contract id lists no repayments.
        assertTrue(disc.getRepaymentContratcs("state2").isEmpty());
    }

    @Test
    void binaryRoundTrip() throws Exception {
        InitialEmissionContract emission = disc.initialEmission("second", "state2", hundred, partyKey);
        // Unpacking restores the fields, here the state contract id.
        InitialEmissionContract emission2 = disc.unpackBlockchainContract(emission.getBlockchainContractBinary());
        assertEquals("state2", emission2.getStateContractId());

        // The unpacked party keeps its parent link and serves as the recipient below.
        Party sub = disc.unpackBlockchainContract(root.createParty(rootKey, "sub", partyKey.getPublicKey()).getBlockchainContractBinary());
        assertEquals("sub", sub.getName());
        assertEquals(root.getId(), sub.getParentParty().getId());

        AdvancePayment payment = root.createAdvancePayment(rootKey, sub, BigDecimal.TEN, ZonedDateTime.now().plusDays(1), "order");
        AdvancePayment payment2 = disc.unpackBlockchainContract(payment.getBlockchainContractBinary());
        // The round trip keeps the blockchain id and the amount.
        assertEquals(payment.getBlockchainId(), payment2.getBlockchainId());
        assertEquals(BigDecimal.TEN, payment2.getAmount());
    }

    @Test
    void lookups() throws Exception {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        AdvancePayment payment = root.createAdvancePayment(rootKey, sub, BigDecimal.TEN, ZonedDateTime.now().plusDays(1), "order");
        Party found = disc.getContractByBlockchainId(sub.getBlockchainId());
        assertEquals("sub", found.getName());
        // Lookup by origin id gives the current contract, here the only one.
        AdvancePayment byOrigin = disc.getContractByBlockchainOriginId(payment.getOriginBlockchainId());
        assertEquals(payment.getBlockchainId(), byOrigin.getBlockchainId());
        assertTrue(payment.isApprovedByBlockchain());
        assertEquals(sub.getBlockchainId(), sub.<Party>refresh().getBlockchainId());
        // An emission that was never approved refreshes to null.
        assertNull(disc.initialEmission("second", "state2", hundred, partyKey).refresh());
        // An unknown id throws IllegalArgumentException, while refresh of a missing contract gives
        // null.
        assertThrows(IllegalArgumentException.class, () -> disc.getContractByBlockchainId("unknown"));
    }

    @Test
    void events() throws Exception {
        List<DISC.Event> events = new CopyOnWriteArrayList<>(), later = new CopyOnWriteArrayList<>();
        // A null serial subscribes from the first event; the handler returns Unit.INSTANCE because
        // Kotlin's function type requires a value from Java.
        DISC.EventSubscriberId subscription = disc.subscribeToEventsSince(null, e -> { events.add(e); return Unit.INSTANCE; });
        root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Gives the subscription time to deliver before the list is read.
        Thread.sleep(300);
        // the emission's party and token, then the new party
        assertEquals(List.of(1L, 2L, 3L), events.stream().map(DISC.Event::getSerial).toList());
        // Event times follow serial order.
        assertFalse(events.get(2).getCreatedAt().isBefore(events.get(0).getCreatedAt()));

        subscription.unsubscribe();
        // Subscribing since 2 skips events 1 and 2, so this handler gets the earlier 3 and the new
        // 4.
        disc.subscribeToEventsSince(2L, e -> { later.add(e); return Unit.INSTANCE; });
        root.createParty(rootKey, "sub2", partyKey.getPublicKey());
        Thread.sleep(300);
        // The cancelled subscription got nothing after event 3.
        assertEquals(3, events.size());
        assertEquals(List.of(3L, 4L), later.stream().map(DISC.Event::getSerial).toList());
        disc.close();
        // After close, any backend call is expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, disc::getBackendVersion);
    }

    @Test
    void deleteTestParty() {
        Party sub = root.createParty(rootKey, "sub", partyKey.getPublicKey());
        // Deletes by name; the Party object still held is no longer approved and refreshes to
        // null.
        disc.deleteTestPartyByName("sub");
        assertFalse(sub.isApprovedByBlockchain());
        assertNull(sub.refresh());
        assertThrows(IllegalArgumentException.class, () -> disc.getContractByBlockchainId(sub.getBlockchainId()));
        // Deleting a sub-party leaves its parent in place.
        assertTrue(root.isApprovedByBlockchain());
    }
}

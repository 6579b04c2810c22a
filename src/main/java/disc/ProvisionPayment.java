/*
 * A scheduled payment type, distinct from AdvancePayment, adding no members.
 */
package disc;

public interface ProvisionPayment extends ScheduledPayment {
}

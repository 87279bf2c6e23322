package net.talveren.stub;

/**
 * Stand-in for the platform's payment and help servers (payment.platform.example, help.platform.example): coin products, receipts committed, the wallet's page resources and the contact form.
 */
final class BillingServer {

    private BillingServer() {
    }

    static void register() {
    }
}

package standin;

/**
 * The stand-in server's answers to the billing requests.
 */
class BillingRoutes {

    static void register(StandInServer server) {
    }
}

package standin;

/**
 * The stand-in server's answers to the account requests.
 */
class AccountRoutes {

    static void register(StandInServer server) {
    }
}

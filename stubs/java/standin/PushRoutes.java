package standin;

/**
 * The stand-in server's answers to the push-token requests.
 */
class PushRoutes {

    static void register(StandInServer server) {
    }
}

package standin;

/**
 * The stand-in server's answers to the Twitter's OAuth endpoints.
 */
class TwitterRoutes {

    static void register(StandInServer server) {
    }
}

package dietist;

/** Goes into the Dietist.jar that the tests serve: records what AlteVan started it with. */
public class Dietist {

    public static void main(String[] args) {
        // For example "Param1 Param2 net": the arguments, then dietistType.
        System.setProperty("dietistStarted", String.join(" ", args) + " " + System.getProperty("dietistType"));
    }
}

import client.Client;

/** Starts the tunnel client with its arguments: PORT LOGLEVEL LOCALADDR [NODEFAULTROUTE]. */
public class Tunnel {
    public static void main(String[] args) {
        boolean noDefaultRoute = args.length > 3 && Boolean.parseBoolean(args[3]);
        System.out.println("Client.run returned " + Client.run(Integer.parseInt(args[0]), args[1], args[2], noDefaultRoute));
    }
}

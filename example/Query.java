/*
 * Command-line client that takes host, port, user name, password, a number that setHead places in
 * the request header, and then name=value pairs. It signs in with connectx before building the
 * request and calls the server only when sign-in succeeded. It then walks every returned dataset,
 * printing each as a tab-separated header line followed by one line per row.
 */
import com.jalvirex.tbascli.TBASClient;

// Signs in, sends one request and prints the answer; README shows how to run it
public class Query {
    public static void main(String[] args) {
        TBASClient client = new TBASClient();
        client.setConnect(args[0], Integer.parseInt(args[1]));
        boolean ok = client.connectx(args[2], args[3]);
        if (ok) {
            client.setHead(0, Integer.parseInt(args[4]));
            for (int i = 5; i < args.length; i++) {
                // A limit of 2 splits only at the first '=', so "q=a=b" gives field q and value
                // "a=b".
                String[] pair = args[i].split("=", 2);
                client.addField(pair[0]);
                client.addValue(pair[1]);
            }
            ok = client.callServer();
        }
        // Failure of either sign-in or the call ends here, with the client's error and exit status
        // 1.
        if (!ok) {
            System.out.println("error " + client.getErrorNo() + ": " + client.getErrorMsg());
            client.close();
            System.exit(1);
        }
        for (int set = 0; set < client.getDataSetCount(); set++) {
            client.setCurDataSet(set);
            String[] fields = new String[client.getFieldCount()];
            String names = client.getDataSetName() + ":";
            for (int i = 0; i < fields.length; i++)
                names += "\t" + (fields[i] = client.getFieldName(i));
            System.out.println(names);
            // An empty dataset still prints its header, because moveBegin then returns false and
            // no row is read.
            for (boolean more = client.moveBegin(); more; more = client.next()) {
                String values = "";
                for (String field : fields)
                    values += "\t" + client.fieldByName(field);
                System.out.println(values);
            }
        }
        client.close();
    }
}

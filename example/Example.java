import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
  * logs each line read from standard input at INFO, until the end of input.
  * Run with -Djava.util.logging.config.file=example/logging.properties and
  * read the records with any TCP client on port 5000.
  */
public class Example {
    public static void main (String[] args) throws Exception {
        Logger log = Logger.getLogger("example");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine returns null only at end of input, which ends the loop and the program.
        while ((line = in.readLine()) != null) {
            // Each line becomes one record, sent wherever the logging configuration directs.
            log.info(line);
        }
    }
}

import com.cydalix.wmutils.logging.WMLogConfiguration;
import com.cydalix.wmutils.logging.appender.ListAppender;

import org.apache.log4j.Logger;

/**
 * Configures logging from the file named first, logs each logger=message pair at INFO ("root"
 * names the root logger), then prints what the root logger's List output captured.
 */
public class Example {

    public static void main(String[] args) {
        WMLogConfiguration.configure(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            Logger logger = pair[0].equals("root") ? Logger.getRootLogger() : Logger.getLogger(pair[0]);
            logger.info(pair[1]);
        }
        ListAppender list = (ListAppender) Logger.getRootLogger().getAppender("List");
        if (list != null) {
            for (String message : list.getMessages()) {
                System.out.println(message);
            }
        }
    }

}

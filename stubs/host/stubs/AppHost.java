// The start: runs the app on Robolectric, as a device would. It launches the manifest's launcher
// activity and prints its screen; with -Dsession=FILE it then acts as a user, a command a line,
// printing the screen after each, and ends by itself:
//   type NAME TEXT | click NAME-OR-TEXT | menu NAME | item N | back | wait MILLIS | # comment
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        String session = System.getProperty("session");
        List<String> commands = session == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(session));
        Host host = new Host();
        host.launch();
        host.run(1000);
        System.out.print(host.screen());
        for (String line : commands) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "type":
                    String[] field = rest.split(" ", 2);
                    host.type(field[0], field.length > 1 ? field[1] : "");
                    continue;
                case "click":
                    host.click(rest);
                    break;
                case "menu":
                    host.menu(rest);
                    break;
                case "item":
                    host.item(Integer.parseInt(rest));
                    break;
                case "back":
                    host.back();
                    break;
                case "wait":
                    host.run(Long.parseLong(rest));
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            host.run(1500);
            System.out.print(host.screen());
        }
        host.close();
    }
}

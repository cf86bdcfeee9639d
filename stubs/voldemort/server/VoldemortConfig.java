// Stand-in for the Voldemort client/server (voldemort.server.VoldemortConfig), which no registry serves.
package voldemort.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evdavo.ezcnet.ConfigCode;

/**
 * Settings of the stand-in server: its home folder (where the stores are kept) and the ports it
 * listens on, taken from the tcp://host:port bootstrap URLs of the application configuration
 * (voldemortbootstrapurls and filebootstrapurls).
 */
public class VoldemortConfig {

	private static final Pattern PORT = Pattern.compile("tcp://[^:;/\\s]+:(\\d+)");

	private final String voldemortHome;
	private final List<Integer> ports = new ArrayList<Integer>();

	public VoldemortConfig(String voldemortHome, String... bootstrapUrls) {
		this.voldemortHome = voldemortHome;
		for (String urls : bootstrapUrls) {
			if (urls == null)
				continue;
			Matcher m = PORT.matcher(urls);
			while (m.find()) {
				Integer port = Integer.valueOf(m.group(1));
				if (!ports.contains(port))
					ports.add(port);
			}
		}
	}

	public static VoldemortConfig loadFromVoldemortHome(String voldemortHome) {
		return new VoldemortConfig(voldemortHome, ConfigCode.getProperty("voldemortbootstrapurls"),
				ConfigCode.getProperty("filebootstrapurls"));
	}

	public String getVoldemortHome() {
		return voldemortHome;
	}

	public List<Integer> getPorts() {
		return ports;
	}
}

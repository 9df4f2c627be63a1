// Stand-in for a Hyper-V server reached over WMI, not a real host.
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;

// A host: the account that may log on and its namespaces, read once from the host file NAME.mof in the folder that the
// system property hyperv.hosts names (stubs/hosts by default), then kept for the life of the process.
// The file is in WMI's MOF instance syntax: #pragma account("USER", "PASSWORD"), #pragma namespace("root\\cimv2"),
// instance of CLASS [as $ALIAS] { PROPERTY = "string" | 12 | TRUE | NULL | {array} | $ALIAS; };
public class WmiHost {
    private static final String HOSTS_PROPERTY = "hyperv.hosts";
    private static final int ACCESS_DENIED = 0x80070005;
    private static final int INVALID_NAMESPACE = 0x8004100E;
    private static final Map<String, WmiHost> LOADED = new HashMap<String, WmiHost>();

    private final Map<String, WmiNamespace> namespaces = new HashMap<String, WmiNamespace>();
    private String user;
    private String password;

    private WmiHost(String name, File file) throws IOException {
        Reader reader = new FileReader(file);
        try {
            read(name, file, reader);
        } finally {
            reader.close();
        }
    }

    public static synchronized WmiHost get(String hostname) throws UnknownHostException {
        String name = hostname == null ? "" : hostname.toLowerCase();
        if (!LOADED.containsKey(name)) {
            File file = new File(System.getProperty(HOSTS_PROPERTY, "stubs/hosts"), name + ".mof");
            // Hosts are found only as files in the hosts folder, not by name resolution, so a null
            // or empty name, or one with no file, fails as an unknown host.
            if (name.isEmpty() || !file.isFile()) {
                throw new UnknownHostException(hostname);
            }
            try {
                LOADED.put(name, new WmiHost(name, file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return LOADED.get(name);
    }

    public WmiNamespace connect(String namespace, String user, String password) throws JIException {
        if (this.user == null || !this.user.equalsIgnoreCase(user) || !this.password.equals(password)) {
            throw new JIException(ACCESS_DENIED);
        }
        WmiNamespace result = namespaces.get(namespace.toLowerCase());
        if (result == null) {
            throw new JIException(INVALID_NAMESPACE, "Invalid namespace " + namespace + "  [0x8004100E]");
        }
        return result;
    }

    // The names of the running processes (Win32_Process), as the NMS reads them over SNMP
    public List<String> getProcessNames() {
        List<String> result = new ArrayList<String>();
        WmiNamespace cimv2 = namespaces.get("root\\cimv2");
        if (cimv2 != null) {
            for (WmiInstance process : cimv2.instancesOf("Win32_Process")) {
                result.add((String) process.get("Name"));
            }
        }
        return result;
    }

    private void read(String name, File file, Reader reader) throws IOException {
        StreamTokenizer t = new StreamTokenizer(reader);
        t.wordChars('_', '_');
        t.wordChars('$', '$');
        t.wordChars('#', '#');
        Map<String, WmiInstance> aliases = new HashMap<String, WmiInstance>();
        WmiNamespace namespace = null;
        while (t.nextToken() != StreamTokenizer.TT_EOF) {
            if ("#pragma".equals(t.sval)) {
                String pragma = word(t, file);
                List<String> arguments = new ArrayList<String>();
                expect(t, '(', file);
                do {
                    expect(t, '"', file);
                    arguments.add(t.sval);
                } while (t.nextToken() == ',');
                check(t, ')', file);
                if (pragma.equals("namespace")) {
                    namespace = new WmiNamespace(name, arguments.get(0));
                    namespaces.put(namespace.getName().toLowerCase(), namespace);
                } else if (pragma.equals("account")) {
                    user = arguments.get(0);
                    password = arguments.get(1);
                }
            } else if ("instance".equals(t.sval) && namespace != null) {
                if (!"of".equals(word(t, file))) {
                    throw error(t, file, "'of' expected");
                }
                WmiInstance instance = new WmiInstance(namespace, word(t, file));
                t.nextToken();
                if ("as".equals(t.sval)) {
                    aliases.put(word(t, file), instance);
                    t.nextToken();
                }
                check(t, '{', file);
                while (t.nextToken() != '}') {
                    String property = t.sval;
                    expect(t, '=', file);
                    instance.put(property, value(t, file, aliases));
                    expect(t, ';', file);
                }
                expect(t, ';', file);
                namespace.instances.add(instance);
            } else {
                throw error(t, file, "#pragma or instance expected");
            }
        }
    }

    private Object value(StreamTokenizer t, File file, Map<String, WmiInstance> aliases) throws IOException {
        switch (t.nextToken()) {
            case '"':
                return t.sval;
            case StreamTokenizer.TT_NUMBER:
                return t.nval == (long) t.nval ? (Object) Long.valueOf((long) t.nval) : (Object) Double.valueOf(t.nval);
            case '{':
                List<Object> items = new ArrayList<Object>();
                if (t.nextToken() != '}') {
                    t.pushBack();
                    do {
                        items.add(value(t, file, aliases));
                    } while (t.nextToken() == ',');
                    check(t, '}', file);
                }
                return items;
            case StreamTokenizer.TT_WORD:
                if (t.sval.equalsIgnoreCase("TRUE") || t.sval.equalsIgnoreCase("FALSE")) {
                    return Boolean.valueOf(t.sval);
                } else if (t.sval.equalsIgnoreCase("NULL")) {
                    return null;
                } else if (aliases.containsKey(t.sval)) {
                    return aliases.get(t.sval);
                }
                throw error(t, file, "unknown alias " + t.sval);
            default:
                throw error(t, file, "value expected");
        }
    }

    private static String word(StreamTokenizer t, File file) throws IOException {
        expect(t, StreamTokenizer.TT_WORD, file);
        return t.sval;
    }

    private static void expect(StreamTokenizer t, int token, File file) throws IOException {
        t.nextToken();
        check(t, token, file);
    }

    private static void check(StreamTokenizer t, int token, File file) {
        if (t.ttype != token) {
            throw error(t, file, (token == StreamTokenizer.TT_WORD ? "a name" : "'" + (char) token + "'") + " expected");
        }
    }

    private static IllegalStateException error(StreamTokenizer t, File file, String message) {
        return new IllegalStateException(file + " line " + t.lineno() + ": " + message);
    }
}

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step (run by the pom before aapt): writes res/values/public.xml, which pins every resource
 * defined under res/ to the id the checked-in R.java gives it, and res/values/ids.xml, which
 * declares each pinned id (aapt v1 stops on a pinned id that is only made by "@+id/").
 * aapt v1 has no navigation type: graphs live in res/transition. Usage: PinResources R.java RES_DIR
 */
public class PinResources {

    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+)\\s*\\{(.*?)\\n\\s*\\}", Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(\\d+)\\s*;");
    private static final Pattern VALUE = Pattern.compile("<(string-array|integer-array|string|color|dimen|integer|style|attr|declare-styleable|array|item)\\b([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws IOException {
        String r = Files.readString(Path.of(args[0]));
        Path res = Path.of(args[1]);
        Set<String> defined = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            String dir = file.getParent().getFileName().toString();
            String fileName = file.getFileName().toString();
            if (fileName.equals("public.xml") || fileName.equals("ids.xml")) continue;
            String type = dir.split("-")[0];
            if (!type.equals("values")) defined.add(type + "/" + fileName.substring(0, fileName.indexOf('.')));
            if (!fileName.endsWith(".xml")) continue;
            String text = Files.readString(file);
            Matcher id = NEW_ID.matcher(text);
            while (id.find()) defined.add("id/" + id.group(1));
            if (!type.equals("values")) continue;
            Matcher value = VALUE.matcher(text);
            while (value.find()) {
                Matcher name = NAME.matcher(value.group(2));
                if (!name.find() || value.group(2).contains("android:")) continue;
                String kind = value.group(1);
                if (kind.equals("item")) {
                    Matcher itemType = TYPE.matcher(value.group(2));
                    if (!itemType.find()) continue;
                    kind = itemType.group(1);
                } else if (kind.endsWith("array")) {
                    kind = "array";
                }
                defined.add(kind + "/" + name.group(1).replace('.', '_'));
            }
        }
        Map<String, String> pins = new TreeMap<>();
        List<String> ids = new ArrayList<>();
        Matcher type = CLASS.matcher(r);
        while (type.find()) {
            String rType = type.group(1);
            Matcher field = FIELD.matcher(type.group(2));
            while (field.find()) {
                String name = field.group(1);
                if (!defined.contains((rType.equals("navigation") ? "transition" : rType) + "/" + name)) continue;
                int value = Integer.parseInt(field.group(2));
                String resType = rType;
                String resName = name;
                switch (rType) {
                    case "navigation": resType = "transition"; break;
                    case "style": resName = name.replace('_', '.'); break;
                    case "id": ids.add("    <item type=\"id\" name=\"" + name + "\"/>"); break;
                    default: break;
                }
                pins.put(String.format("%s/%s", resType, resName),
                        String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", resType, resName, value));
            }
        }
        Files.writeString(res.resolve("values/public.xml"), wrap(new ArrayList<>(pins.values())));
        Files.writeString(res.resolve("values/ids.xml"), wrap(ids));
    }

    private static String wrap(List<String> lines) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/PinResources.java at each build. -->\n<resources>\n"
                + String.join("\n", lines) + (lines.isEmpty() ? "" : "\n") + "</resources>\n";
    }
}

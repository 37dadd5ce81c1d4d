/*
 * Classifies game messages about movement. plain strips markup of the form {tag: … }, turns curly
 * apostrophes into straight ones and collapses whitespace, and every check runs its text through
 * plain and lowercases it before matching. direction pulls a compass or vertical direction out of
 * a message. The other checks either match whole sentences or, in accessRestriction, look for
 * broader phrases.
 */
package lol.luls.nightmist;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MovementNotice {
    private MovementNotice() {
    }

    /**
     * "{color:Red door}" becomes "Red door". Collapsing and trimming whitespace lets whole-string
     * matches work.
     */
    public static String plain(String value) {
        return value.replaceAll("\\{[A-Za-z_]+:", "")
                .replace("}", "")
                .replace('\u2019', '\'')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The whole text must match, so "Only mages may enter this guild." is true, but any extra
     * sentence makes it false.
     */
    public static boolean guildRestriction(String value) {
        String text = plain(value).toLowerCase(Locale.ROOT);
        return text.matches("only [a-z -]+ (?:may|can) enter (?:that|this|the) guild[.!]?");
    }

    /**
     * "The passage to the north is blocked" gives "north". Because of the word boundary,
     * "northeast" gives "", not "north". With no match the result is "".
     */
    public static String direction(String value) {
        Matcher matcher = Pattern.compile("\\b(?:way|exit|passage|door|gate|entrance)"
                + " (?:to (?:the )?)?(north|south|east|west|up|down|above|below)\\b")
                .matcher(plain(value).toLowerCase(Locale.ROOT));
        if (!matcher.find()) {
            return "";
        }
        String result = matcher.group(1);
        return result.equals("above") ? "up" : result.equals("below") ? "down" : result;
    }

    /**
     * Each pattern must match the entire message, allowing at most a trailing "." or "!".
     */
    public static boolean temporaryRefusal(String value) {
        String text = plain(value).toLowerCase(Locale.ROOT);
        return text.matches("(?:you )?(?:cannot|can't) go (?:that|this) way[.!]?")
                || text.matches("(?:there is|there's) no exit (?:in )?(?:that|this) direction[.!]?")
                || text.matches("(?:the |that |this )?(?:door|gate|entrance) is (?:locked|closed|blocked)[.!]?");
    }

    public static boolean rankRestriction(String text) {
        String value = plain(text).toLowerCase(Locale.ROOT);
        return value.matches("(?:this|that|the) area is restricted to [a-z -]+ rank and above[.!]?")
                || value.matches("you (?:do not|don't) (?:have access|have permission)"
                        + " to (?:enter )?(?:this|that|the) area[.!]?")
                || value.matches("you (?:are not|aren't) allowed to enter (?:this|that|the) area[.!]?");
    }

    /**
     * Any whole word "restricted" is enough. The door pattern also accepts diagonal directions and
     * trailing text after the punctuation. Text passed to the other checks is already normalized,
     * and normalizing it again changes nothing.
     */
    public static boolean accessRestriction(String text) {
        String value = plain(text).toLowerCase(Locale.ROOT);
        return value.matches(".*\\brestricted\\b.*") || rankRestriction(value)
                || guildRestriction(value)
                || value.matches("(?:the |that |this )?(?:way|exit|passage|door|gate|entrance)"
                        + "(?: (?:to (?:the )?)?(?:north|south|east|west|northeast|northwest|"
                        + "southeast|southwest|up|down|above|below))? is "
                        + "(?:locked|closed|blocked)(?:[.!](?: .*)?)?")
                || value.contains("access denied") || value.contains("entry denied")
                || value.contains("permission denied") || value.contains("not permitted to enter")
                || value.contains("not allowed to enter") || value.contains("cannot enter")
                || value.contains("can't enter") || value.contains("may not enter")
                || value.contains("do not have access") || value.contains("don't have access")
                || value.matches("only .+ (?:may|can) (?:enter|access) .+")
                || value.matches("you (?:must|need to) .+ (?:to|before you can) (?:enter|access) .+")
                || value.matches("(?:this|that|the) (?:area|entrance|door|gate|passage|room)"
                        + " requires? .+");
    }
}

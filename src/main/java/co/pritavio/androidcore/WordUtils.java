package co.pritavio.androidcore;

public class WordUtils {

    /**
     * Upper-cases the first letter of each whitespace-separated word and lower-cases the rest:
     * "jANE doe" becomes "Jane Doe". Null stays null.
     */
    public static String capitalizeFully(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(str.length());
        boolean wordStart = true;
        for (char c : str.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else {
                builder.append(wordStart ? Character.toTitleCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return builder.toString();
    }
}

/*
 * Only a holder for the Loader interface, which maps a page position to that page's content.
 */
package content;

/**
 * Where the pager's pages take their content from.
 */
public class ContentSource {
    public interface Loader {
        /**
         * The content of the page at this position.
         */
        CharSequence load(int position);
    }
}

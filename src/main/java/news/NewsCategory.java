/*
 * Two news categories, passed to NewsView.showCategory and NewsListScreen.showItems.
 */
package news;

public enum NewsCategory {
    DEFAULT,
    DISCOUNTS
}

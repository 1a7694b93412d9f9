/*
 * Checks that NewsItemFlagged's constructor puts every argument except the eighth, the flag, into
 * the item's fields in order, and that getFlag and setFlag read and write that flag.
 */
package news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class NewsItemFlaggedTest {
    @Test
    public void keepsItsFlagAndHandsTheOtherNineToNewsItemInOrder() {
        Date date = new Date(1000);
        Date endDate = new Date(2000);
        NewsItemFlagged item = new NewsItemFlagged(7L, "title", "text", date, "image", true, "link", false, endDate, 3);
        assertArrayEquals(new Object[] {7L, "title", "text", date, "image", true, "link", endDate, 3},
                new Object[] {item.id, item.title, item.text, item.date, item.imageUrl, item.isRead, item.link, item.endDate,
                        item.type});
        // The flag starts as the false passed eighth.
        assertEquals(false, item.getFlag());
        item.setFlag(true);
        assertEquals(true, item.getFlag());
    }
}

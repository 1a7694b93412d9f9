package source;

public class NewsSource {
}

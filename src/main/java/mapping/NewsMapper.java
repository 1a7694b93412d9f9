package mapping;

public class NewsMapper {
}

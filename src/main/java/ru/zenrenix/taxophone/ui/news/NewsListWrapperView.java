package ru.zenrenix.taxophone.ui.news;

public class NewsListWrapperView {
    public enum UnreadType {
    }
}

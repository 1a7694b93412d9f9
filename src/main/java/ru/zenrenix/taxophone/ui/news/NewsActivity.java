package ru.zenrenix.taxophone.ui.news;

import androidx.appcompat.app.AppCompatActivity;

import news.NewsListScreen;
import news.NewsView;

/**
 * Filled by NewsActivityFields.
 */
public class NewsActivity extends AppCompatActivity {
    public NewsView newsView;
    public NewsListScreen newsListScreen;
}

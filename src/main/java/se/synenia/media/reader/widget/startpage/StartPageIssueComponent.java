package se.synenia.media.reader.widget.startpage;

import android.view.View;

import se.synenia.media.reader.database.IssueComponentDataSource;

/**
 * A component that shows the issues of a data source.
 */
public abstract class StartPageIssueComponent extends StartPageProgressComponent {
    public abstract void setDataSource(IssueComponentDataSource dataSource);

    /**
     * @return the view made by create
     */
    public abstract View getContentView();
}

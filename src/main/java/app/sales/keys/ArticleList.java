/*
 * Key holding its own copy of an article code list; equality uses the list contents and order plus
 * flag.
 */
package app.sales.keys;

import java.util.ArrayList;

public final class ArticleList {

    public final ArrayList<String> articles;
    /**
     * count is not part of equals or hashCode, so lists differing only in count are equal.
     */
    public final int count;
    public final boolean flag;
    
    @Override
    public final boolean equals(final Object obj) {
        if(!(obj instanceof ArticleList)) return false;
        final ArticleList other = (ArticleList)obj;
        return (articles.equals(other.articles) && (flag == other.flag));
    }
    
    public ArticleList(final ArrayList<String> list, final int n) {
        articles = new ArrayList<>(list);
        count = n;
        // The constructor always sets flag to false.
        flag = false;
    }
    
    @Override
    public final int hashCode() {
        return (articles.hashCode() ^ Boolean.valueOf(flag).hashCode());
    }
    
    @Override
    public final String toString() {
    	return new StringBuilder().append("{ ").append(articles).append(" }").toString();
    }
}

/*
 * Mutable pair of an Article and a long value, readable both through public fields and through
 * getters and setters.
 */
package cn.taldabex.model;

public class ArticleHolder {
	public Article article;
	public long value;
	
	public void setArticle(Article article) {
		this.article = article;
	}
	public Article getArticle() {
		return article;
	}
	public void setValue(long value) {
		this.value = value;
	}
	public long getValue() {
		return value;
	}
	
	
}

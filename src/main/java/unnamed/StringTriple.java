/*
 * StringTriple holds three strings; its constructor takes second first, then first, then third.
 */
package unnamed;

public final class StringTriple {

	public String first;

	public String second;

	public String third;

	public StringTriple(String second, String first, String third) {
		this.second = second;
		this.first = first;
		this.third = third;
	}
}

/* Stand-in for the showcase tooltip library's DismissType (the library is not served). */
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    outside, anywhere, targetView
}

// Stand-in for JSR-179 javax.microedition.location.Criteria (built-in GPS): no requirements are
// kept, every request gets the one stand-in provider.
package javax.microedition.location;

public class Criteria {
}

/*
 * Declares binding to a Binding and reading or replacing its Target.
 */
package xDB.core;

public interface Reference {
	void bind(Binding r);

	Target getTarget();
	
	void setTarget(Target x);
}

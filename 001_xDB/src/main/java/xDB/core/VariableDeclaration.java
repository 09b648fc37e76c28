package xDB.core;

import javax.xml.namespace.QName;

/**
 * A variable declared in a module's prolog: its name, its slot in the module's frame and the
 * expression of its value (for an external variable an ExternalVariable).
 */
public final class VariableDeclaration {
    private final QName name;
    private final int slot;
    private final String moduleNamespace;
    private final boolean external;
    private Argument value;

    VariableDeclaration(QName name, int slot, String moduleNamespace, boolean external) {
        this.name = name;
        this.slot = slot;
        this.moduleNamespace = moduleNamespace;
        this.external = external;
    }

    public QName getName() {
        return name;
    }

    public int getSlot() {
        return slot;
    }

    /** The namespace of the library module that declares it, null for the main module. */
    public String getModuleNamespace() {
        return moduleNamespace;
    }

    public boolean isExternal() {
        return external;
    }

    public Argument getValue() {
        return value;
    }

    void setValue(Argument value) {
        this.value = value;
    }
}

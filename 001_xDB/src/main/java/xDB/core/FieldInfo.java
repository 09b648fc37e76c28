package xDB.core;

import java.lang.reflect.Field;

/** A static field of a Java module class, which the module offers as a variable (BeanFieldBinding). */
public final class FieldInfo {
    private final BeanFieldBinding binding;

    private FieldInfo(BeanFieldBinding binding) {
        this.binding = binding;
    }

    public static FieldInfo fromField(Field field) {
        return new FieldInfo(BeanFieldBinding.fromField(field));
    }

    public String getName() {
        return binding.getName();
    }

    public String getXqName() {
        return binding.getXqName();
    }
}

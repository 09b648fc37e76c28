package xDB.core;

/** The name BeanFieldBinding gives JavaModuleBinder (and its nested JavaTypeComprehension). */
public class JavaModuleBinding extends JavaModuleBinder {
    public JavaModuleBinding(ExpressionInfo info, String namespace, Class<?> clazz) {
        super(info, namespace, clazz);
    }
}

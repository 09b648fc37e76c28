/*
 * Binds one reflected Java field to a query-side name and a sequence type: fromField works out
 * both once, and the getters return the stored values.
 */
package xDB.core;

import java.lang.reflect.Field;

/**
 * Describes a Java Bean (or POJO) field for a Java module binding.
 */
public final class BeanFieldBinding
{
	final private Field field;
	final private JavaModuleBinding.JavaTypeComprehension javaType;
	final private String xqName;

	private BeanFieldBinding(Field field, String xqName, JavaModuleBinding.JavaTypeComprehension javaType)
	{
		this.field = field;
		this.xqName = xqName;
		this.javaType = javaType;
	}

	public String getName()
	{
		return field.getName();
	}

	public String getXqName()
	{
		return xqName;
	}

	public static BeanFieldBinding fromField(Field field)
	{
		// The query-side name is the Java field name passed through JavaModuleBinding.hyphenate,
		// while getName returns the raw name; the type comes from the field's generic type.
		final String xqName = JavaModuleBinding.hyphenate(field.getName());
		final JavaModuleBinding.JavaTypeComprehension javaType = JavaModuleBinding.JavaTypeComprehension.forType(field.getGenericType());
		return new BeanFieldBinding(field, xqName, javaType);
	}

	public Field getField()
	{
		return field;
	}

	public SequenceType getType()
	{
		return javaType.getType();
	}
}

/*
 * Exposes one Java class as an XQuery module. The constructor indexes the class's public methods,
 * public constructors and public static fields by name. findFunction scores the candidates of a
 * name against a call's argument types and picks the closest. JavaTypeComprehension maps Java
 * parameter types to XQuery types through javaToXqueryTypes, and convert turns argument sequences
 * into single values, lazy iterators, lists, arrays or sets, using convertToJava per item. Java
 * return values come back through toModuleResult, which yields their objects through a
 * JXQModuleResult.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class JavaModuleBinder {

    private final String namespace;

    /**
     * Maps a name to every candidate registered under it, so overloads share one list. A function
     * whose XQuery and Java names differ appears in two lists.
     */
    private HashMap<String, ArrayList<ExternalFunction>> functionsByName = new HashMap<String, ArrayList<ExternalFunction>>();

    /**
     * Each field is stored under both its Java name and its XQuery name.
     */
    private HashMap<String, FieldInfo> variablesByName = new HashMap<String, FieldInfo>();

    public JavaModuleBinder(ExpressionInfo info, String namespace, Class<?> clazz) {
        this.namespace = namespace;
        // getMethods returns public methods only, but includes inherited and instance methods, so
        // methods declared by Object are registered too.
        Method[] methods = clazz.getMethods();
        for (Method element : methods) {
            addFunction(new JavaMethodFunction(element));
        }
        // getDeclaredConstructors also returns non-public constructors of this class, hence the
        // public filter.
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            int modifiers = constructor.getModifiers();
            if (Modifier.isPublic(modifiers)) {
                addFunction(new JavaConstructorFunction(constructor));
            }
        }
        // getFields yields public fields, inherited ones included; of these only static fields
        // become variables.
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                FieldInfo jvar = FieldInfo.fromField(field);
                addVariable(jvar);
            }
        }
    }

    private void addVariable(FieldInfo jvar) {
        variablesByName.put(jvar.getName(), jvar);
        // When the two names differ, the map's values later contain the same FieldInfo twice. When
        // they are equal, the second put just overwrites the first.
        variablesByName.put(jvar.getXqName(), jvar);
    }

    private void addFunction(ExternalFunction jfunc) {
        String xqname = jfunc.getXqName();
        String jname = jfunc.getJavaName();
        ArrayList<ExternalFunction> list = (ArrayList<ExternalFunction>) functionsByName.get(xqname);
        if (list == null) {
            list = new ArrayList<ExternalFunction>(3);
            functionsByName.put(xqname, list);
        }
        list.add(jfunc);
        // When both names are equal the second registration is skipped, so this call adds the
        // function to that list only once.
        if (!xqname.equals(jname)) {
            list = (ArrayList<ExternalFunction>) functionsByName.get(jname);
            if (list == null) {
                list = new ArrayList<ExternalFunction>(3);
                functionsByName.put(jname, list);
            }
            list.add(jfunc);
        }
    }

    /**
     * Converts camel case to lowercase words joined by hyphens, e.g. toString becomes to-string
     * and getURLName becomes get-urlname. Only the first capital of a run starts a new word, and a
     * leading capital adds no hyphen.
     */
    static public String hyphenate(String name) {
        StringBuilder res = new StringBuilder(name.length() + 2);
        boolean wasUpper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (!wasUpper) {
                    wasUpper = true;
                    if (res.length() > 0) {
                        res.append('-');
                    }
                }
            } else {
                wasUpper = false;
            }
            res.append(Character.toLowerCase(c));
        }
        return res.toString();
    }

    /**
     * Finds function matching name and argument type constraints
     *
     * @param name the name of the function
     * @param args the argument types
     *
     * @return the function with the matching signature
     */
    public ExternalFunction findFunction(ExpressionInfo info, String name, SequenceType[] args) {
        // An unregistered name gives null.
        ArrayList<ExternalFunction> list = (ArrayList<ExternalFunction>) functionsByName.get(name);
        if (list == null) {
            return null;
        }
        int argc = args.length;
        int distance = 0;
        int optimum = Integer.MAX_VALUE;
        ExternalFunction best = null;
        ExternalFunction tie = null;
        for(ExternalFunction func : list) {
            // Candidates that cannot take this many arguments are skipped and take no part in tie
            // detection.
            if (func.acceptsArgCount(argc)) {
                // a lower distance means a closer match of the argument types
                distance = 0;
                // Parameter types for this arity, compared position by position with the argument
                // types.
                SequenceType[] ftypes = func.getParamBindings(argc);
                for (int i = 0; i < argc; i++) {
                    SequenceType ftype = ftypes[i];
                    SequenceType argtype = args[i];
                    // For each argument, a subtype costs its index i (0 for the first argument)
                    // and a non-subtype costs 50. An atomic type not derived from the parameter's
                    // adds 100.
                    distance += argtype.isSubtypeOf(ftype) ? i : 50;
                    distance += AbstractValue.isDerivedFrom(argtype.getAtomicType(),
                            ftype.getAtomicType()) ? 0 : 100;
                    // an exact atomic type wins over a supertype
                    distance += argtype.getAtomicType() == ftype.getAtomicType() ? 0 : 1;
                    // For a non-exact node type, a non-derived node type adds 1000, more than the
                    // other penalties of one argument combined (50 + 100 + 1 + 20 for a
                    // non-subtype). An exact node type costs only 1 when the types differ.
                    if (!ftype.isExactNodeType()) {
                        distance += AbstractValue.isDerivedFrom(argtype.getNodeType(), ftype.getNodeType()) ? 0 : 1000;
                    } else {
                        distance += ftype.getNodeType() == argtype.getNodeType() ? 0 : 1;
                    }
                    // Occurrence penalties apply only when the parameter's occurrence is 0 or 1.
                    // For example, parameter occurrence 0 with argument occurrence 3 adds 10, and
                    // with 1 or 2 adds 20; other parameter occurrences add nothing.
                    if (ftype.getOccurrence() == 0) {
                        switch (argtype.getOccurrence()) {
                        case 0:
                            distance += 0;
                            break;
                        case 3:
                            distance += 10;
                            break;
                        case 2:
                        case 1:
                            distance += 20;
                            break;
                        }
                    } else {
                        if (ftype.getOccurrence() == 1) {
                            switch (argtype.getOccurrence()) {
                            case 0:
                                distance += 20;
                                break;
                            case 3:
                                distance += 20;
                                break;
                            case 2:
                                distance += 10;
                                break;
                            case 1:
                                distance += 0;
                                break;
                            }
                        }
                    }
                }
                // Example with one argument: a subtype with identical atomic type, derived node
                // type and equal occurrences scores 0. An argument whose atomic type only derives
                // from the parameter's scores 1, so the exact candidate wins.
                if (distance < optimum) {
                    best = func;
                    optimum = distance;
                    tie = null;
                } else if (distance == optimum) {
                    // a tie fails only if no closer candidate follows
                    tie = func;
                }
            }
        }
        // A tie at the final lowest score is a parse error, not an arbitrary pick.
        if (tie != null) {
            throw new MinetraXQueryParseException(info, null,
                    "Ambigous function match: cannot disambiguate type of \n" + best + "\n vs. \n" + tie
                    + "\n for argument types \n" + Arrays.toString(args) + ".\nAdd 'treat as' statemens to parameters to get more concrete argument types.");
        }
        // Null when no candidate accepts argc.
        return best;
    }

    /**
     * Returns the static java fields that can be mapped to variables
     * @return the mappable fields
     */
    public Collection<FieldInfo> getVariables() {
        // A view of the map's values; see addVariable for when one field appears twice.
        return variablesByName.values();
    }

    /**
     * Wraps the value returned by a java call as an item sequence; iterators, iterables,
     * arrays and enumerations contribute their elements.
     */
    static public ItemSequence toModuleResult(ExpressionInfo info, DynamicContext context, Object retval)
    {
        // The checks run in this order, so an object that is both an Iterator and Iterable is used
        // as an Iterator directly.
        Iterator<Object> iter;
        if (retval instanceof Iterator) {
            iter = (Iterator<Object>)retval;
        } else
            if (retval instanceof Iterable) {
                iter = ((Iterable<Object>)retval).iterator();
            } else
                if (retval instanceof Object[]) {
                    // Only reference arrays match Object[]; a primitive array such as int[] falls
                    // through and becomes a single item.
                    iter = Arrays.asList((Object[])retval).iterator();
                } else
                    if (retval instanceof Enumeration) {
                        iter = new EnumerationIterator(retval);
                    } else
                        iter = Collections.singleton(retval).iterator();
        return new JXQModuleResult(info, context, iter);
    }

    public static Object convertToJava(SequenceType st, Item val) {
        // A JavaObjectItem hands back the object it wraps, so Java values pass through XQuery
        // unchanged; any other item is passed as the item itself.
        if (st.getNodeType() == 401) {
            if (val instanceof JavaObjectItem) {
                return((JavaObjectItem)val).getValue();
            } else {
                 return val;
            }
        } else {
            // The atomic codes match those javaToXqueryTypes assigns. For example, a Long
            // parameter has code 306 and receives val.asLong().
            switch(st.getAtomicType()) {
                case 302:
                return val.asFloat();
                case 303:
                return val.asDouble();
                case 304:
                return val.asDecimal();
                case 305:
                return val.asInteger();
                case 306:
                return val.asLong();
                case 307:
                return val.asInt();
                case 318:
                return val.asString();
            } 
            // Reached when the atomic type has none of the codes above; the node type then
            // decides, and anything else is an internal error.
            switch(st.getNodeType()) {
                case 502:
                return val.asNode();
                case 507:
                return val;
            }
        }
        throw new MinetraXQueryInternalException("Illegal schema type in Java XQuery module " + st);
    }

    /** Helper class for iterators
     *  @see java.util.Iterator
     */
    private final static class EnumerationIterator extends BaseIterator<Object> {
        private Enumeration<?> enumeration;

        /**
         * The cast relies on toModuleResult having already checked for an Enumeration.
         */
        private EnumerationIterator(Object object) {
            this.enumeration = (Enumeration<?>)object;
        }

        public boolean hasNext() {
            return enumeration.hasMoreElements();
        }

        public Object next() {
            return enumeration.nextElement();
        }
    }

    /** Values returned by java module function calls
     */
    public static class JXQModuleResult extends TypedSequence {

        /**
         * Supplied by toModuleResult and returned by getSequence, so the values can be read
         * through it only once.
         */
        private final Iterator<?> items;
        public JXQModuleResult(ExpressionInfo info, DynamicContext context, Iterator<?> it) {
            super(info, context, "unexpected problem with value in java module call: {0}");
            items = it;
        }

        /** Returns the properties of this value
         *  @return value of 0
         */
        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public Iterator<?> getSequence()
        {
            return items;
        }

        @Override
        public Item convertItem(Object o) {
            // Every Java object, whatever its class, becomes a JavaObjectItem, which convertToJava
            // unwraps when it is passed back to Java.
            return new JavaObjectItem(o);
        }
    }

    public static final class JavaTypeComprehension {
        /**
         * Example: List<Integer> gives collection kind 3, element class Integer and the type for
         * code 307 with occurrence 1. A plain int gives kind 1 and occurrence 0.
         */
        public static JavaTypeComprehension forType(Type paramType) {
            SequenceType type;
            short collType = 1;
            short cardinality = 0;
            Class<?> componentClass = null;
            ParameterizedType ptype;
            if (paramType instanceof ParameterizedType) {
                ptype = (ParameterizedType)paramType;
                Type type0 = ptype.getRawType();
                if (type0 instanceof Class) {
                    Class sc = (Class)type0;
                    componentClass = sc;
                    // isAssignableFrom asks whether the declared type can hold the concrete helper
                    // class. An Enumeration parameter gets a ConvertingIterator, a List gets an
                    // ArrayList and a Set gets a HashSet.
                    if (sc.isAssignableFrom(ConvertingIterator.class)) {
                        collType = 2;
                    } else if (sc.isAssignableFrom(ArrayList.class)) {
                        collType = 3;
                    } else if (sc.isAssignableFrom(HashSet.class)) {
                        collType = 5;
                    }
                    // Collections have cardinality 1 and take their element class from the first
                    // type argument.
                    if (collType != 1) {
                        cardinality = 1;
                        Type itype = ptype.getActualTypeArguments()[0];
                        // For a wildcard such as ? extends Number the first upper bound is used. A
                        // type variable or other non-class argument keeps the raw class as the
                        // element class.
                        if (itype instanceof WildcardType) {
                            WildcardType wtype = (WildcardType) itype;
                            Type upperBound = wtype.getUpperBounds()[0];
                            if (upperBound instanceof Class) {
                                componentClass = (Class<?>) upperBound;
                            }
                        } else if (itype instanceof Class) {
                            componentClass = (Class<?>) itype;
                        }
                    }
                } // else not a class!?
            } else if (paramType instanceof Class) {
                Class<?> sc = (Class<?>)paramType;
                // Arrays take their component type, so int[] gets element class int, which the
                // table maps like Integer.
                if (sc.isArray()) {
                    cardinality = 1;
                    componentClass = sc.getComponentType();
                    collType = 4;
                } else if (sc == Object.class) {
                    componentClass = sc;
                } else if (sc.isAssignableFrom(ConvertingIterator.class)) {
                    collType = 2;
                    cardinality = 1;
                    componentClass = Object.class;
                } else if (sc.isAssignableFrom(ArrayList.class)) {
                    collType = 3;
                    cardinality = 1;
                    componentClass = Object.class;
                } else if (sc.isAssignableFrom(HashSet.class)) {
                    collType = 5;
                    cardinality = 1;
                    componentClass = Object.class;
                } else {
                    componentClass = sc;
                }
            }
            // Reached for a parameterized type whose raw type is not a Class, or for a type that
            // is neither, such as a type variable. These become Object and so ITEM.
            if (componentClass == null) {
                componentClass = Object.class;
            }    
            // Classes missing from the table, e.g. Number or a user class, get a named type built
            // from the class name.
            type = javaToXqueryTypes.get(componentClass);
            if (type == null) {
                type = javaClassType(componentClass.getName());
            }
            // Cardinality stays 0 for single values and is 1 for every collection kind.
            type = type.withOccurrence(cardinality);
            return new JavaTypeComprehension(type, collType, componentClass);
        }

        /**
         * Adapts an item sequence lazily: each item is converted only when next is called. The
         * class serves both Iterator-style and Enumeration-style parameters.
         */
        private static final class ConvertingIterator extends BaseIterator<Object> implements Enumeration<Object> {
            private final ItemSequence source;
            private final SequenceType type;

            private ConvertingIterator(ItemSequence inner, SequenceType st) {
                source = inner;
                type = st;
            }

            /**
             * Set once the source has returned null, so the source is not asked again after its
             * end.
             */
            private boolean empty;

            /**
             * One-item lookahead that hasNext fills and next consumes.
             */
            private Item pending;

            public boolean hasNext() {
                if (pending != null) {
                    return true;
                }
                if (empty) {
                    return false;
                }
                pending = source.nextItem();
                if (pending == null) {
                    empty = true;
                }
                return pending != null;
            }

            public Object next() {
                Object res;
                if (pending != null) {
                    res = JavaModuleBinder.convertToJava(type, pending);
                    pending = null;
                } else {
                    // A call to next without a preceding hasNext reads straight from the source.
                    res = JavaModuleBinder.convertToJava(type, source.nextItem());
                }
                return res;
            }

            public boolean hasMoreElements() {
                return hasNext();
            }

            public Object nextElement() {
                return next();
            }

        }

        final private SequenceType type;

        private final short collectionType;

        private final Class<?> componentClass;

        private JavaTypeComprehension(SequenceType type, short collectionType, Class<?> clazz) {
            super();
            this.type = type;
            this.collectionType = collectionType;
            this.componentClass = clazz;
        }

        // collection types: 1 single value, 2 iterator, 3 list, 4 array, 5 set
        public Object convert(ItemSequence arg) {
            // Stays null only for a kind outside 1 to 5, which forType never produces.
            Object res = null;
            switch(collectionType) {
            case 1:
                {
                    // Only the first item is read; any further items in the sequence are left
                    // unread.
                    Item val = arg.nextItem();
                    res = convertToJava(type, val);
                    break;
                }
            case 2:
                return new JavaTypeComprehension.ConvertingIterator(arg, type);
            case 3:
            case 4:
                {
                    // Lists and arrays both collect every item first, since the array length is
                    // known only at the end.
                    ArrayList<Object> l = new ArrayList<Object>();
                    Item val;
                    while ((val = arg.nextItem()) != null) {
                        l.add(convertToJava(type, val));
                    }
                    if (collectionType == 4) {
                        // Array.newInstance with the element class also builds primitive arrays,
                        // and Array.set unboxes each converted value into them.
                        res = Array.newInstance(componentClass, l.size());
                        for (int i = 0; i < l.size(); i++) {
                            Array.set(res, i, l.get(i));
                        }
                    } else {
                        res = l;
                    }
                    break;
                }
            case 5:
                {
                    // Equal converted values collapse into one element, so the set may be smaller
                    // than the sequence.
                    HashSet<Object> s = new HashSet<Object>();
                    Item val;
                    while ((val = arg.nextItem()) != null) {
                        s.add(convertToJava(type, val));
                    }
                    res = s;
                }
            }
            return res;
        }

        public SequenceType getType() {
            return type;
        }

        /**
         * Named type for any class outside the table, keyed by the fully qualified class name.
         */
        public static SequenceType javaClassType(String classname) {
            return SequenceType.named((short) 401, new QName(classname), (short) 0, (short) 0);    
        }
    }

    /**
     * Looked up by exact class, so subclasses and implementations of listed types are not found
     * and fall back to javaClassType. Primitive and boxed forms map to equal types.
     */
    static private final HashMap<Class<?>, SequenceType> javaToXqueryTypes = new HashMap<Class<?>, SequenceType>();

    static {
        javaToXqueryTypes.put(Object.class, SequenceType.ITEM);
        javaToXqueryTypes.put(Integer.TYPE, SequenceType.atomic((short) 307));
        javaToXqueryTypes.put(Integer.class, SequenceType.atomic((short) 307));
        javaToXqueryTypes.put(Long.TYPE, SequenceType.atomic((short) 306));
        javaToXqueryTypes.put(Long.class, SequenceType.atomic((short) 306));
        javaToXqueryTypes.put(Float.TYPE, SequenceType.atomic((short) 302));
        javaToXqueryTypes.put(Float.class, SequenceType.atomic((short) 302));
        javaToXqueryTypes.put(Double.TYPE, SequenceType.atomic((short) 303));
        javaToXqueryTypes.put(Double.class, SequenceType.atomic((short) 303));
        javaToXqueryTypes.put(String.class, SequenceType.atomic((short) 318));
        javaToXqueryTypes.put(BigInteger.class, SequenceType.atomic((short) 305));
        javaToXqueryTypes.put(BigDecimal.class, SequenceType.atomic((short) 304));
        javaToXqueryTypes.put(MinetraXQueryValueIf.class, SequenceType.ITEM);
        javaToXqueryTypes.put(MinetraNodeIf.class, SequenceType.NODE);
        javaToXqueryTypes.put(Node.class, SequenceType.NODE);
        javaToXqueryTypes.put(Element.class, SequenceType.node((short) 1, (short) 0));
        javaToXqueryTypes.put(Attr.class, SequenceType.node((short) 2, (short) 0));
        javaToXqueryTypes.put(ProcessingInstruction.class, SequenceType.node((short) 7, (short) 0));
        javaToXqueryTypes.put(Comment.class, SequenceType.node((short) 8, (short) 0));
        javaToXqueryTypes.put(Document.class, SequenceType.node((short) 9, (short) 0));
        javaToXqueryTypes.put(MinetraDocumentIf.class, SequenceType.node((short) 9, (short) 0));
        javaToXqueryTypes.put(Text.class, SequenceType.node((short) 3, (short) 0));
    }


    public boolean hasFunctionWithArity(String localPart, int argc) {
        ArrayList<ExternalFunction> list = functionsByName.get(localPart);
        if (list == null) {
            return false;
        }
        for(ExternalFunction func : list) {
            // Compares the paramCount field for equality, unlike findFunction, which asks
            // acceptsArgCount.
            if (func.paramCount == argc) {
                return true;
            }
        }
        return false;
    }

}

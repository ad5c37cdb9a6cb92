/*
 * Maps a requested class to a transformer from text. A table built once covers String, Object,
 * Boolean, Character and the numeric types in boxed and primitive form; an enum gets a
 * case-insensitive name matcher made on each call; any other class falls back to reflection on a
 * public valueOf(String) or String constructor. Every transformer returns null for null text. On
 * bad text it adds a FORMAT_ERROR or NOT_AN_ENUM_ITEM message to the context when there is one,
 * and returns null. The locale helper at the end also serves StringEnum, ToLowerCase and
 * ToUpperCase.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Transformers from text to the JDK's simple value types (String, numbers, Boolean, Character and
 * enums). It has no instances.
 */
public final class PrimitiveTransformers {

    /**
     * Filled only by the static block and read afterwards. Keys include primitive Class objects
     * such as Integer.TYPE, so get(int.class) and get(Integer.class) return the same numeric
     * transformer instance.
     */
    private static final Map<Class<?>, Transformer<String, ?>> TRANSFORMERS = new HashMap<>();

    static {
        TRANSFORMERS.put(String.class, new StringTransformer());
        // Object maps to the pass-through, so a value declared as Object receives the text itself.
        TRANSFORMERS.put(Object.class, new StringTransformer());
        TRANSFORMERS.put(Boolean.class, new BooleanTransformer());
        TRANSFORMERS.put(Boolean.TYPE, new BooleanTransformer());
        register(Integer.class, Integer.TYPE, Integer::valueOf);
        register(Long.class, Long.TYPE, Long::valueOf);
        register(Short.class, Short.TYPE, Short::valueOf);
        register(Byte.class, Byte.TYPE, Byte::valueOf);
        register(Double.class, Double.TYPE, Double::valueOf);
        register(Float.class, Float.TYPE, Float::valueOf);
        // BigInteger and BigDecimal have no primitive form, hence the null. Their String
        // constructors throw NumberFormatException on bad text, which NumberTransformer reports
        // like the others.
        register(BigInteger.class, null, BigInteger::new);
        register(BigDecimal.class, null, BigDecimal::new);
        TRANSFORMERS.put(Character.class, new CharacterTransformer());
        TRANSFORMERS.put(Character.TYPE, new CharacterTransformer());
    }

    private PrimitiveTransformers() {
    }

    /**
     * Returns the transformer for the class, or null when the class is not a supported simple type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Transformer<String, T> get(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        Transformer<String, ?> transformer = TRANSFORMERS.get(cls);
        // Enums are not in the table, so a new EnumTransformer is built on every lookup rather
        // than cached.
        if (transformer == null && cls.isEnum()) {
            transformer = new EnumTransformer(cls);
        }
        if (transformer == null) {
            // Last resort. create returns null when the class has neither a usable valueOf(String)
            // nor a public String constructor, and get then returns that null.
            transformer = ReflectiveTransformer.create(cls);
        }
        return (Transformer<String, T>) transformer;
    }

    /**
     * Stores one transformer under the boxed class and, when given, under the primitive class, so
     * both share a parser and report the boxed name.
     */
    private static <N> void register(Class<N> boxed, Class<?> primitive, Function<String, N> parser) {
        NumberTransformer<N> transformer = new NumberTransformer<>(boxed, parser);
        TRANSFORMERS.put(boxed, transformer);
        if (primitive != null) {
            TRANSFORMERS.put(primitive, transformer);
        }
    }

    /**
     * Passes the text through unchanged.
     */
    private static final class StringTransformer implements Transformer<String, String> {
        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            return rawValue;
        }
    }

    /**
     * Parses a trimmed number; anything that does not parse is a format error.
     */
    private static final class NumberTransformer<N> implements Transformer<String, N> {
        private final Class<N> type;
        private final Function<String, N> parser;

        private NumberTransformer(Class<N> type, Function<String, N> parser) {
            this.type = type;
            this.parser = parser;
        }

        @Override
        public N transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null) {
                return null;
            }
            try {
                // Trimming lets " 42 " parse as 42. Text such as "4x", or 3000000000 for Integer,
                // makes valueOf throw NumberFormatException, which is caught below.
                return parser.apply(rawValue.trim());
            } catch (NumberFormatException e) {
                // A null context means the caller wants only the value, so the failure shows only
                // as the null result.
                if (context != null) {
                    context.addError(Messages.getString(Messages.Key.FORMAT_ERROR, locale(environment),
                            rawValue, type.getSimpleName()));
                }
                return null;
            }
        }

        @Override
        public String getFormat(Locale locale) {
            // Help shows the boxed simple name in lower case, so int and Integer both show
            // integer, and BigDecimal shows bigdecimal.
            return type.getSimpleName().toLowerCase();
        }
    }

    /**
     * Accepts TRUE/FALSE, ON/OFF, YES/NO and Y/N in any case.
     */
    private static final class BooleanTransformer implements Transformer<String, Boolean> {
        @Override
        public Boolean transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null) {
                return null;
            }
            // Locale.ROOT keeps the upper-casing of the input independent of the default locale's
            // case rules.
            switch (rawValue.trim().toUpperCase(Locale.ROOT)) {
                case "TRUE":
                case "ON":
                case "YES":
                case "Y":
                    return Boolean.TRUE;
                case "FALSE":
                case "OFF":
                case "NO":
                case "N":
                    return Boolean.FALSE;
                default:
                    if (context != null) {
                        context.addError(Messages.getString(Messages.Key.FORMAT_ERROR, locale(environment),
                                rawValue, Boolean.class.getSimpleName()));
                    }
                    return null;
            }
        }
    }

    /**
     * Accepts exactly one character.
     */
    private static final class CharacterTransformer implements Transformer<String, Character> {
        @Override
        public Character transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null) {
                return null;
            }
            // Length is checked on the untrimmed text, counting UTF-16 units: " x" is rejected,
            // while a single space is accepted.
            if (rawValue.length() != 1) {
                if (context != null) {
                    context.addError(Messages.getString(Messages.Key.FORMAT_ERROR, locale(environment),
                            rawValue, Character.class.getSimpleName()));
                }
                return null;
            }
            return rawValue.charAt(0);
        }
    }

    /**
     * Matches the constant names of an enum, ignoring case.
     */
    private static final class EnumTransformer<E extends Enum<E>> implements Transformer<String, E> {
        private final Class<E> type;

        private EnumTransformer(Class<E> type) {
            this.type = type;
        }

        @Override
        public E transform(String rawValue, TransformContext context, Environment environment) {
            // Completions are gathered before the null check so that null text offers every
            // constant. Otherwise, names starting with the typed text, ignoring case, are offered;
            // for constants RED and ROSE, "r" offers both.
            if (context != null && context.requiresCompletions()) {
                for (E constant : type.getEnumConstants()) {
                    if (rawValue == null || constant.name().toUpperCase().startsWith(rawValue.toUpperCase())) {
                        context.addCompletion(constant.name());
                    }
                }
            }
            if (rawValue == null) {
                return null;
            }
            for (E constant : type.getEnumConstants()) {
                // Matching uses the trimmed text, but the error below quotes the text as given.
                if (constant.name().equalsIgnoreCase(rawValue.trim())) {
                    return constant;
                }
            }
            if (context != null) {
                context.addError(Messages.getString(Messages.Key.NOT_AN_ENUM_ITEM, locale(environment),
                        rawValue, getFormat(locale(environment))));
            }
            return null;
        }

        @Override
        public String getFormat(Locale locale) {
            StringBuilder buff = new StringBuilder();
            // Names are joined in declaration order, e.g. RED|GREEN; an enum with no constants
            // gives an empty string.
            for (E constant : type.getEnumConstants()) {
                if (buff.length() > 0) {
                    buff.append('|');
                }
                buff.append(constant.name());
            }
            return buff.toString();
        }
    }

    /**
     * Makes values with the class's public static {@code valueOf(String)} method or its public
     * {@code (String)} constructor, for types such as {@link java.io.File}.
     */
    private static final class ReflectiveTransformer<T> implements Transformer<String, T> {
        private final Class<T> type;
        private final Function<String, T> factory;

        private ReflectiveTransformer(Class<T> type, Function<String, T> factory) {
            this.type = type;
            this.factory = factory;
        }

        /**
         * valueOf is used only when it is static and returns the class or a subtype. A missing or
         * instance valueOf falls through to the public String constructor, and with neither, the
         * result is null.
         */
        static <T> ReflectiveTransformer<T> create(Class<T> type) {
            try {
                java.lang.reflect.Method valueOf = type.getMethod("valueOf", String.class);
                if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
                    return new ReflectiveTransformer<>(type, text -> invoke(() -> type.cast(valueOf.invoke(null, text))));
                }
            } catch (NoSuchMethodException e) {
                // try a constructor
            }
            try {
                java.lang.reflect.Constructor<T> constructor = type.getConstructor(String.class);
                return new ReflectiveTransformer<>(type, text -> invoke(() -> constructor.newInstance(text)));
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        private interface Call<T> {
            T call() throws Exception;
        }

        /**
         * Every exception from a reflective call becomes an IllegalArgumentException; for
         * InvocationTargetException, the exception thrown by valueOf or the constructor becomes
         * the cause, so transform needs one catch.
         */
        private static <T> T invoke(Call<T> call) {
            try {
                return call.call();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalArgumentException(e.getCause());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public T transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null) {
                return null;
            }
            try {
                // Unlike the numeric transformers, the text is not trimmed here, so the factory
                // receives it exactly as given.
                return factory.apply(rawValue);
            } catch (IllegalArgumentException e) {
                if (context != null) {
                    context.addError(Messages.getString(Messages.Key.FORMAT_ERROR, locale(environment),
                            rawValue, type.getSimpleName()));
                }
                return null;
            }
        }
    }

    /**
     * Falls back to the JVM default locale when there is no environment or it reports no locale.
     */
    static Locale locale(Environment environment) {
        return environment != null && environment.getLocale() != null ? environment.getLocale() : Locale.getDefault();
    }
}

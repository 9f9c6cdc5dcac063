package org.cyrono.util;

import java.io.File;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityListImpl;
import org.cyrono.impl.util.ElFinderConnector;
import org.cyrono.impl.util.SimpleSgmlReader;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.service.ServiceFacade;

/**
 * Evaluates a fixed set of expression forms in Java. Any form or operand type outside that set
 * throws Unsupported instead of guessing a result.
 */
public final class JavaResourceExpression {
	/** Evaluation result for a Java-side attempt. */
	public record Attempt(boolean supported, Object value) {}
	/**
	 * A node is evaluated again on every call against the given context map, so the same tree can
	 * be reused with different contexts.
	 */
	private interface Node { Object value(Map<String, Object> context); }
	private record Literal(Object constant) implements Node { @Override public Object value(Map<String, Object> context) { return constant; } }
	/**
	 * Marks an expression this class will not evaluate. It is built with no message, no
	 * suppression and no stack trace, so throwing it is cheap.
	 */
	private static final class Unsupported extends RuntimeException { private Unsupported(){ super(null,null,false,false); } }
	private record NumericCastNode(Node source, Class<?> type) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = source.value(context);
			if (input == null) {
				// Null stays null for boxed targets, but a primitive target cannot hold it.
				if (type.isPrimitive()) throw new IllegalArgumentException("Cannot coerce null to " + type.getName());
				return null;
			}
			// Strings are trimmed and then parsed. A malformed number throws
			// NumberFormatException, not Unsupported. Strings for unlisted target types fall
			// through to the error below.
			if (input instanceof String text) {
				text = text.trim();
				if (type == int.class || type == Integer.class) return Integer.valueOf(text);
				if (type == long.class || type == Long.class) return Long.valueOf(text);
				if (type == BigDecimal.class) return new BigDecimal(text);
				if (type == BigInteger.class) return new BigInteger(text);
				if (type == double.class || type == Double.class) return Double.valueOf(text);
				if (type == float.class || type == Float.class) return Float.valueOf(text);
				if (type == short.class || type == Short.class) return Short.valueOf(text);
				if (type == byte.class || type == Byte.class) return Byte.valueOf(text);
			}
			// A Character is converted through its code, e.g. 'A' becomes 65, before numeric
			// conversion.
			if (input instanceof Character character) input = (int) character.charValue();
			if (input instanceof Number number) return JavaNumericConversion.convert(number, type);
			throw new IllegalArgumentException("Cannot coerce " + input.getClass().getName() + " to " + type.getName());
		}
	}
	private record BooleanCastNode(Node source) implements Node { @Override public Object value(Map<String, Object> context) { return truth(source.value(context)); } }
	private record ScalarConstructorNode(String name, Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = argument.value(context);
			if ("BigDecimal".equals(name)) {
				if (input instanceof BigDecimal decimal) return decimal;
				// Going through toString keeps the printed value, so a Double 0.1 becomes 0.1
				// rather than its binary expansion.
				if (input instanceof Number number) return new BigDecimal(number.toString());
				if (input instanceof CharSequence text) return new BigDecimal(text.toString());
				throw new Unsupported();
			}
			if ("Timestamp".equals(name)) {
				if (input instanceof Timestamp timestamp) return timestamp;
				if (input instanceof Date date) return new Timestamp(date.getTime());
				// Numbers are read as epoch milliseconds.
				if (input instanceof Number number) return new Timestamp(number.longValue());
				// The text must be in JDBC timestamp form, yyyy-mm-dd hh:mm:ss[.f...], or
				// Timestamp.valueOf throws IllegalArgumentException.
				if (input instanceof CharSequence text) return Timestamp.valueOf(text.toString());
				throw new Unsupported();
			}
			if ("Date".equals(name)) {
				if (input instanceof Number number) return new java.sql.Date(number.longValue());
				if (input instanceof Date date) return new java.sql.Date(date.getTime());
				throw new Unsupported();
			}
			throw new Unsupported();
		}
	}
	private record KnownConstructorNode(String className, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			if ("org.cyrono.impl.util.ElFinderConnector".equals(className) && args.size() == 3) {
				Object ec = args.get(0).value(context), root = args.get(1).value(context), volume = args.get(2).value(context);
				if (!(ec instanceof ExecutionContext)) throw new Unsupported();
				// Null root or volume is passed through as is. Any non-String value is rejected.
				if ((root != null && !(root instanceof String)) || (volume != null && !(volume instanceof String))) throw new Unsupported();
				return new ElFinderConnector((ExecutionContext) ec, (String) root, (String) volume);
			}
			if ("org.cyrono.impl.util.SimpleSgmlReader".equals(className) && args.size() == 1) {
				Object sgml = args.getFirst().value(context);
				if (sgml != null && !(sgml instanceof String)) throw new Unsupported();
				return new SimpleSgmlReader((String) sgml);
			}
			throw new Unsupported();
		}
	}
	private record SpreadMethodNode(Node target, String method, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object source = target.value(context);
			if (source == null) return null;
			List<Object> result = new ArrayList<>();
			List<Object> items = new ArrayList<>();
			// Elements are copied into a list before any method call runs.
			if (source instanceof Iterable<?> iterable) iterable.forEach(items::add);
			else if (source.getClass().isArray()) { for (int i = 0; i < Array.getLength(source); i++) items.add(Array.get(source, i)); }
			else throw new Unsupported();
			for (Object item : items) result.add(new MethodNode(new Literal(item), method, args, false).value(context));
			return result;
		}
	}
	private record InstanceOfNode(Node source, String type) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object value = source.value(context);
			return switch (type) {
				// Only the names listed here are recognised. Any other type name is Unsupported
				// rather than false, and a null value is false for every listed type.
				case "String", "java.lang.String" -> value instanceof String;
				case "Collection", "java.util.Collection" -> value instanceof Collection;
				case "List", "java.util.List" -> value instanceof List;
				case "Set", "java.util.Set" -> value instanceof Set;
				case "Map", "java.util.Map" -> value instanceof Map;
				case "Number", "java.lang.Number" -> value instanceof Number;
				case "Boolean", "java.lang.Boolean" -> value instanceof Boolean;
				case "Integer", "java.lang.Integer" -> value instanceof Integer;
				case "Long", "java.lang.Long" -> value instanceof Long;
				case "BigDecimal", "java.math.BigDecimal" -> value instanceof BigDecimal;
				case "Timestamp", "java.sql.Timestamp" -> value instanceof Timestamp;
				case "Calendar", "java.util.Calendar" -> value instanceof Calendar;
				case "File", "java.io.File" -> value instanceof File;
				default -> throw new Unsupported();
			};
		}
	}
	private record CollectionConstructorNode(String name, Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = argument == null ? null : argument.value(context);
			if ("LinkedHashMap".equals(name) || "HashMap".equals(name) || "TreeMap".equals(name)) {
				if (input == null) {
					AbstractMap map = switch (name) {
						case "LinkedHashMap" -> new LinkedHashMap<String, Object>();
						case "HashMap" -> new HashMap<String, Object>();
						// TreeMap orders by natural key order, so keys must be mutually
						// comparable.
						default -> new TreeMap<String, Object>();
					};
					return map;
				}
				if (input instanceof Map<?, ?> map) {
					AbstractMap copy = switch (name) {
						case "LinkedHashMap" -> new LinkedHashMap<Object, Object>(map);
						case "HashMap" -> new HashMap<Object, Object>(map);
						default -> new TreeMap<Object, Object>(map);
					};
					return copy;
				}
				throw new Unsupported();
			}
			// A missing or null argument yields an empty collection of the requested kind.
			if (input == null) input = List.of();
			if (!(input instanceof Collection<?> values)) throw new Unsupported();
			AbstractCollection collection = switch (name) {
				case "ArrayList" -> new ArrayList<Object>(values);
				case "LinkedList" -> new LinkedList<Object>(values);
				case "HashSet" -> new HashSet<Object>(values);
				case "LinkedHashSet" -> new LinkedHashSet<Object>(values);
				// TreeSet also needs mutually comparable elements.
				case "TreeSet" -> new TreeSet<Object>(values);
				default -> throw new Unsupported();
			};
			return collection;
		}
	}
	/**
	 * A new SecureRandom is created on every evaluation.
	 */
	private record SecureRandomConstructorNode() implements Node { @Override public Object value(Map<String, Object> context) { return new SecureRandom(); } }
	private record EntityListConstructorNode(Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object entity = argument.value(context);
			if (entity instanceof EntityFacadeImpl efi) return new EntityListImpl(efi);
			throw new Unsupported();
		}
	}
	private record CollectionClosureNode(Node target, String body, boolean optional, String method) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object source = target.value(context);
			// A null source gives 0 for count and an immutable empty list for collect, findAll and
			// sort. Any other method gives null.
			if (source == null) return "count".equals(method) ? Integer.valueOf(0) : ("collect".equals(method) || "findAll".equals(method) || "sort".equals(method) ? List.of() : null);
			Iterable<?> values;
			if (source instanceof Iterable<?> iterable) values = iterable;
			else if (source.getClass().isArray()) {
				List<Object> items = new ArrayList<>();
				for (int i = 0; i < Array.getLength(source); i++) items.add(Array.get(source, i));
				values = items;
			} else throw new Unsupported();
			List<String> params = closureParams(body);
			String expression = closureExpression(body);
			if ("find".equals(method)) { for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) return item; return null; }
			else if ("findAll".equals(method)) { List<Object> matched = new ArrayList<>(); for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) matched.add(item); return matched; }
			else if ("count".equals(method)) { int count = 0; for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) count++; return count; }
			else if ("collect".equals(method)) { List<Object> collected = new ArrayList<>(); for (Object item : values) collected.add(evalClosure(expression, context, params, item, null)); return collected; }
			else if ("sum".equals(method)) { List<Object> numbers = new ArrayList<>(); for (Object item : values) numbers.add(evalClosure(expression, context, params, item, null)); return sumNumbers(numbers); }
			else if ("sort".equals(method)) { if (params.size() != 2) throw new Unsupported(); List<Object> sorted = new ArrayList<>(); for (Object item : values) sorted.add(item); sorted.sort((left, right) -> { Object result = evalClosure(expression, context, params, left, right); if (result instanceof Number number) return Integer.compare(number.intValue(), 0); throw new Unsupported(); }); return sorted; }
			throw new Unsupported();
		}
	}
	// Index of the first "->" outside quotes, or -1 when the closure has no explicit parameters.
	private static int closureArrow(String body) { boolean quote = false; char q = 0; for (int i = 0; i < body.length() - 1; i++) { char ch = body.charAt(i); if (quote) { if (ch == q) quote = false; continue; } if (ch == '\'' || ch == '"') { quote = true; q = ch; continue; } if (ch == '-' && body.charAt(i + 1) == '>') return i; } return -1; }
	/**
	 * With no arrow the only parameter is "it". Otherwise one or two plain identifiers are
	 * allowed, e.g. "a, b -> a" gives [a, b]. An empty or malformed list is rejected.
	 */
	private static List<String> closureParams(String body){ int arrow=closureArrow(body); if(arrow<0) return List.of("it"); String params=body.substring(0,arrow).trim(); if(params.isEmpty()) throw new Unsupported(); List<String> names=new ArrayList<>(); for(String part:params.split(",")){String name=part.trim(); if(!name.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new Unsupported(); names.add(name);} if(names.isEmpty()||names.size()>2) throw new Unsupported(); return names; }
	/**
	 * With no arrow the whole body is the expression. An empty expression after the arrow is
	 * rejected.
	 */
	private static String closureExpression(String body){ int arrow=closureArrow(body); if(arrow<0) return body; String expression=body.substring(arrow + 2).trim(); if(expression.isEmpty()) throw new Unsupported(); return expression; }
	/**
	 * The context is copied so closure parameters never leak into the caller's map. "it" is bound
	 * to the first item only when neither a parameter nor the outer context already defines it.
	 */
	private static Object evalClosure(String expression, Map<String, Object> context, List<String> params, Object first, Object second) { Map<String,Object> scoped=new HashMap<>(context); scoped.put(params.get(0),first); if(params.size()>1) scoped.put(params.get(1),second); scoped.putIfAbsent("it",first); Attempt attempt=tryExpression(expression,scoped); if(!attempt.supported()) throw new Unsupported(); return attempt.value(); }
	private record ServiceParam(Node key, Node value) {}
	private record ServiceSyncNode(Node facade, Node name, List<ServiceParam> params) implements Node {
		/**
		 * The service name may be set only once, and it must be set before any parameter. Each
		 * step returns a new node.
		 */
		ServiceSyncNode withName(Node next) { if (name != null) throw new Unsupported(); return new ServiceSyncNode(facade, next, params); }
		ServiceSyncNode withParameter(Node key, Node value) { if (name == null) throw new Unsupported(); List<ServiceParam> next = new ArrayList<>(params); next.add(new ServiceParam(key, value)); return new ServiceSyncNode(facade, name, List.copyOf(next)); }
		/**
		 * A bare sync chain has no value of its own. Only ServiceCallNode evaluates it.
		 */
		@Override public Object value(Map<String, Object> context) { throw new Unsupported(); }
	}
	private record ServiceCallNode(ServiceSyncNode sync, boolean optional) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object facade = sync.facade().value(context);
			// A null facade yields null only on the optional form. Otherwise it is rejected like
			// any non-ServiceFacade.
			if (facade == null && optional) return null;
			if (!(facade instanceof ServiceFacade services) || sync.name() == null) throw new Unsupported();
			Object name = sync.name().value(context);
			if (!(name instanceof String serviceName) || serviceName.isBlank()) throw new Unsupported();
			ServiceCallSync call = services.sync().name(serviceName);
			for (ServiceParam param : sync.params()) {
				Object key = param.key().value(context);
				if (!(key instanceof String parameter)) throw new Unsupported();
				// Parameters are applied in the order they were added, and their values may be
				// null.
				call.parameter(parameter, param.value().value(context));
			}
			return call.call();
		}
	}
	/**
	 * Null elements stay as null entries, so positions match the source.
	 */
	private record SpreadNode(Node target,String property) implements Node { @Override public Object value(Map<String, Object> context) { Object source=target.value(context); if(source==null) return null; List<Object> result=new ArrayList<>(); if(source instanceof Iterable<?> iterable) for(Object item:iterable) result.add(item==null?null:pathProperty(item,property)); else if(source.getClass().isArray()) for(int i=0;i<Array.getLength(source);i++){ Object item=Array.get(source,i); result.add(item==null?null:pathProperty(item,property)); } else throw new Unsupported(); return result; } }
	private record FunctionNode(String name, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			if ("countChars".equals(name) && args.size() == 4) {
				Object text = args.get(0).value(context), digits = args.get(1).value(context), letters = args.get(2).value(context), others = args.get(3).value(context);
				if (!(text instanceof String) || !(digits instanceof Boolean) || !(letters instanceof Boolean) || !(others instanceof Boolean)) throw new Unsupported();
				return ObjectUtilities.countChars((String) text, ((Boolean) digits).booleanValue(), ((Boolean) letters).booleanValue(), ((Boolean) others).booleanValue());
			}
			if ("getRandomString".equals(name) && args.size() == 1) {
				Object length = args.getFirst().value(context);
				// A negative length is rejected. A fractional length such as 3.7 truncates to 3.
				if (!(length instanceof Number number) || number.intValue() < 0) throw new Unsupported();
				return StringUtilities.getRandomString(number.intValue());
			}
			if ("prettyJson".equals(name) && args.size() == 1) return JavaRestJson.prettyWrite(args.get(0).value(context));
			if ("masker".equals(name) && args.size() == 2) {
				Object mask = args.get(0).value(context), placeholder = args.get(1).value(context);
				if ((mask != null && !(mask instanceof String)) || (placeholder != null && !(placeholder instanceof String))) throw new Unsupported();
				// Any failure inside masker is reported as Unsupported.
				try { return StringUtilities.masker((String) mask, (String) placeholder); }
				catch (Exception e) { throw new Unsupported(); }
			}
			if (("removeNonAlphaNumeric".equals(name) || "findFirstNumber".equals(name)) && args.size() == 1) {
				Object text = args.getFirst().value(context);
				if (!(text == null || text instanceof CharSequence)) throw new Unsupported();
				String value = text == null ? null : text.toString();
				return "findFirstNumber".equals(name) ? StringUtilities.findFirstNumber(value) : StringUtilities.removeNonAlphaNumeric(value);
			}
			if (("elasticQueryAutoWildcard".equals(name) || "prettyToCamelCase".equals(name)) && args.size() == 2) {
				Object text = args.get(0).value(context), flag = args.get(1).value(context);
				if ((text != null && !(text instanceof CharSequence)) || !(flag instanceof Boolean)) throw new Unsupported();
				return "elasticQueryAutoWildcard".equals(name) ? StringUtilities.elasticQueryAutoWildcard((CharSequence) text, ((Boolean) flag).booleanValue()) : StringUtilities.prettyToCamelCase(text == null ? null : text.toString(), ((Boolean) flag).booleanValue());
			}
			if ("stdDevMaxFromMapField".equals(name) && args.size() == 3) {
				Object list = args.get(0).value(context), field = args.get(1).value(context), multiplier = args.get(2).value(context);
				// Rows must form a List. Null rows are kept, and any row that is not a Map is
				// rejected.
				if (!(list instanceof List<?> rows)) throw new Unsupported();
				if ((field != null && !(field instanceof CharSequence)) || (multiplier != null && !(multiplier instanceof Number))) throw new Unsupported();
				List<Map<String, Object>> data = new ArrayList<>();
				for (Object item : rows) {
					if (item == null) data.add(null);
					else if (item instanceof Map<?, ?> map) {@SuppressWarnings({"unchecked", "rawtypes"}) Map<String, Object> row = (Map<String, Object>) (Map) map; data.add(row);}
					else throw new Unsupported();
				}
				return CollectionUtilities.stdDevMaxFromMapField(data, field == null ? null : field.toString(), multiplier == null ? null : decimal(multiplier));
			}
			throw new Unsupported();
		}
	}}

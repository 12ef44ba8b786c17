/*
 * Dispatches bridge traffic. handleMessage parses JSON into a message and gives each incoming
 * request a response block that sends the answer back out through sendMessage. It then lets the
 * callback see the message and routes it: to construct, to a reflective invoke, to a CallBlock, to
 * a property setter, or to the pending request its answer belongs to. Classes, instances, pending
 * outgoing requests and extras live in concurrent maps shared by every path, and two atomic
 * counters hand out instance and request identifiers. A class must be registered before the remote
 * side names it.
 */
package com.bellemex.wisper.controller;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Holds the classes registered for the remote side and the instances it works with, routes each JSON
 * message from the remote side to them, and sends answers and events back through its GatewayCallback.
 *
 * Requests are routed by their method: "X~" constructs an instance of the class mapped as X and answers
 * {"id": instance identifier}; "X:m" calls instance method m, the instance identifier first in the
 * params; "X.m" calls static method m; a method starting with "." is a protocol call, left to the
 * callback. An event "X:!" sets the named property of an instance through its setter. Routing errors are
 * answered with an RPC error: -32601 for an unknown class or method, -32602 for an unknown instance or
 * wrong parameters.
 */
public class RemoteObjectController
{
	/**
	 * Standard JSON-RPC error codes, sent in the RPC error domain.
	 */
	private static final int METHOD_NOT_FOUND = -32601;
	private static final int INVALID_PARAMS = -32602;

	private final Logger logger = LoggerFactory.getLogger(RemoteObjectController.class);

	private final GatewayCallback callback;
	/**
	 * Per-controller values for registered objects to read; ConcurrentHashMap rejects null keys
	 * and values, so setExtra with a null throws.
	 */
	private final Map<String, Object> extras = new ConcurrentHashMap<String, Object>();
	/**
	 * Keyed by map name; registerClass replaces an entry, while addRpcObjectInstance only adds one
	 * that is missing.
	 */
	private final Map<String, WisperClassModel> classes = new ConcurrentHashMap<String, WisperClassModel>();
	/**
	 * Keyed by instance identifier; entries stay until flushInstances.
	 */
	private final Map<String, WisperInstanceModel> instances = new ConcurrentHashMap<String, WisperInstanceModel>();
	/**
	 * Outgoing requests waiting for an answer, each removed when its answer arrives.
	 */
	private final Map<String, Request> pendingRequests = new ConcurrentHashMap<String, Request>();
	/**
	 * Incremented before use, so the first instance gets "1" and the second "2".
	 */
	private final AtomicInteger lastInstanceId = new AtomicInteger();
	/**
	 * Separate from the instance counter, so request identifiers also start at "1".
	 */
	private final AtomicInteger lastRequestId = new AtomicInteger();

	public RemoteObjectController(GatewayCallback callback)
	{
		this.callback = callback;
	}

	public void setExtra(String key, Object value)
	{
		extras.put(key, value);
	}

	public Object getExtra(String key)
	{
		return extras.get(key);
	}

	public void registerClass(WisperClassModel classModel)
	{
		classes.put(classModel.getMapName(), classModel);
	}

	/**
	 * Registers instance under a new identifier, and its class if that is not known yet, and hands it this
	 * controller if it is a Wisper.
	 */
	public WisperInstanceModel addRpcObjectInstance(Object instance, WisperClassModel classModel)
	{
		// The identifier is drawn before the put, so two threads adding at once still get distinct
		// identifiers.
		WisperInstanceModel instanceModel = new WisperInstanceModel(classModel, instance, String.valueOf(lastInstanceId.incrementAndGet()));
		instances.put(instanceModel.getInstanceIdentifier(), instanceModel);
		// putIfAbsent keeps a class registered earlier under the same map name, even when
		// classModel is a different object.
		classes.putIfAbsent(classModel.getMapName(), classModel);

		// Done after the instance is stored, so the instance can already be found by
		// getWisperClassInstance when it receives the controller.
		if(instance instanceof Wisper) ((Wisper) instance).setRemoteObjectController(this);

		return instanceModel;
	}

	public WisperInstanceModel getWisperClassInstance(String instanceIdentifier)
	{
		// ConcurrentHashMap.get throws on a null key, hence the guard.
		return instanceIdentifier == null ? null : instances.get(instanceIdentifier);
	}

	public WisperInstanceModel getWisperClassInstance(Object instance)
	{
		// Linear search by identity, not equals, so the cost grows with the number of instances.
		for(WisperInstanceModel instanceModel : instances.values())
		{
			if(instanceModel.getInstance() == instance) return instanceModel;
		}
		return null;
	}

	/**
	 * Destructs every registered instance and forgets them all.
	 */
	public void flushInstances()
	{
		// The concurrent map's iterator tolerates changes made during destruct; an instance added
		// after the loop but before clear is dropped without destruct.
		for(WisperInstanceModel instanceModel : instances.values())
		{
			if(instanceModel.getInstance() instanceof Wisper) ((Wisper) instanceModel.getInstance()).destruct();
		}
		instances.clear();
	}

	public void sendInstanceEvent(Object instance, String name, Object value)
	{
		// Objects not registered here are ignored without a message.
		WisperInstanceModel instanceModel = getWisperClassInstance(instance);
		if(instanceModel == null) return;

		sendMessage(new RPCEventBuilder()
				.withMethodName(instanceModel.getWisperClassModel().getMapName())
				.withInstanceIdentifier(instanceModel.getInstanceIdentifier())
				.withName(name)
				.withValue(value)
				.buildInstanceEvent());
	}

	/**
	 * Sends message to the remote side. A request with a response block gets an identifier, and its block
	 * gets the answer.
	 */
	public void sendMessage(AbstractMessage message)
	{
		// Only requests with a response block are tracked; an answer to any other request is later
		// logged as unmatched.
		if(message instanceof Request && ((Request) message).getResponseBlock() != null)
		{
			Request request = (Request) message;
			// An identifier the caller set is kept; if it matches one already pending, the older
			// request is replaced and its answer goes to the new one.
			if(request.getIdentifier() == null) request.setIdentifier(String.valueOf(lastRequestId.incrementAndGet()));
			// Stored before sending, so an answer that arrives on another thread before
			// gatewayGeneratedMessage returns still finds it.
			pendingRequests.put(request.getIdentifier(), request);
		}

		try
		{
			callback.gatewayGeneratedMessage(message.toJsonString());
		} catch(JSONException e)
		{
			// A message that cannot be serialized is only logged, and the caller gets no
			// exception.
			logger.error("Message not sent: " + e.getMessage());
		}
	}

	public void handleMessage(String json)
	{
		AbstractMessage message;
		try
		{
			// Any failure drops the message, whether malformed JSON, an unknown error domain or a
			// param of the wrong type.
			message = AbstractMessage.parse(json);
		} catch(Exception e)
		{
			logger.warn("Dropped a message that is no RPC message: " + json);
			return;
		}

		if(message instanceof Request)
		{
			((Request) message).setResponseBlock(new ResponseBlock()
			{
				@Override
				public void perform(Response response, RPCErrorMessage error)
				{
					sendMessage(error != null ? error : response);
				}
			});
		}

		// Runs before routing, so the callback sees each parsed message, even one that routing
		// then rejects or skips.
		callback.gatewayReceivedMessage(message);

		if(message instanceof Request)
			handleRequest((Request) message);
		else if(message instanceof Event)
			handleEvent((Event) message);
		else if(message instanceof Response)
			handleAnswer(((Response) message).getIdentifier(), (Response) message, null);
		else if(message instanceof RPCErrorMessage)
			handleAnswer(((RPCErrorMessage) message).getIdentifier(), null, (RPCErrorMessage) message);
	}

	private void handleAnswer(String identifier, Response response, RPCErrorMessage error)
	{
		// remove lets each pending request be answered once; a duplicate answer finds nothing and
		// is logged.
		Request request = identifier == null ? null : pendingRequests.remove(identifier);
		if(request == null)
		{
			logger.warn("Answer to no pending request: " + identifier);
			return;
		}
		// An error arrives with no response, so the block gets an empty response from the request
		// alongside the error.
		request.getResponseBlock().perform(response != null ? response : request.createResponse(), error);
	}

	private void handleRequest(Request request)
	{
		String method = request.getMethod();
		// Protocol calls get no answer from here; the callback already saw them in handleMessage.
		if(method.startsWith(".")) return;

		// parse always supplies an array here, empty when "params" is absent.
		Object[] params = request.getParams();

		// E.g. "wisp.ai.camera~" constructs the class mapped as "wisp.ai.camera".
		if(method.endsWith("~"))
		{
			construct(request, method.substring(0, method.length() - 1));
			return;
		}

		// A ':' anywhere marks an instance call, even if a '.' follows it. Using lastIndexOf lets
		// class names contain dots, e.g. "wisper.TestObject.echo" splits into "wisper.TestObject"
		// and "echo".
		int separator = method.lastIndexOf(':');
		boolean instanceCall = separator >= 0;
		if(!instanceCall) separator = method.lastIndexOf('.');

		// A method with no separator at all, e.g. "echo", is answered like an unknown class.
		WisperClassModel classModel = separator < 0 ? null : classes.get(method.substring(0, separator));
		if(classModel == null)
		{
			sendError(request, METHOD_NOT_FOUND, "No class for " + method);
			return;
		}

		String name = method.substring(separator + 1);
		WisperMethod wisperMethod = instanceCall ? classModel.getInstanceMethod(name) : classModel.getStaticMethod(name);
		if(wisperMethod == null)
		{
			sendError(request, METHOD_NOT_FOUND, "No method " + method);
			return;
		}

		WisperInstanceModel instanceModel = null;
		if(instanceCall)
		{
			// The first param must be the identifier string of a registered instance whose class
			// has this same map name; a JSON number fails the instanceof check.
			instanceModel = params.length > 0 && params[0] instanceof String ? getWisperClassInstance((String) params[0]) : null;
			if(instanceModel == null || !instanceModel.getWisperClassModel().getMapName().equals(classModel.getMapName()))
			{
				sendError(request, INVALID_PARAMS, "No instance of " + classModel.getMapName() + ": " + (params.length > 0 ? params[0] : null));
				return;
			}
			// The identifier is stripped so the remaining params line up with the method's
			// parameter types, e.g. ["2", "hi"] becomes ["hi"].
			params = Arrays.copyOfRange(params, 1, params.length);
		}

		// A CallBlock gets the untouched request, with the identifier still first in its params,
		// and must answer on its own.
		if(wisperMethod.getCallBlock() != null)
		{
			wisperMethod.getCallBlock().perform(this, instanceModel, wisperMethod, request);
			return;
		}

		// A null target makes invoke look only at static methods.
		invoke(request, wisperMethod, classModel.getClassRef(), instanceModel == null ? null : instanceModel.getInstance(), params);
	}

	private void construct(Request request, String mapName)
	{
		WisperClassModel classModel = classes.get(mapName);
		if(classModel == null)
		{
			sendError(request, METHOD_NOT_FOUND, "No class " + mapName);
			return;
		}

		// Without a "~" block, the class needs a public no-argument constructor.
		WisperMethod constructor = classModel.getInstanceMethod("~");
		if(constructor != null && constructor.getCallBlock() != null)
		{
			constructor.getCallBlock().perform(this, null, constructor, request);
			return;
		}

		Object instance;
		try
		{
			// getConstructor finds public constructors only; a missing constructor, and any
			// exception the constructor throws, are answered as a native error with code 0.
			instance = classModel.getClassRef().getConstructor().newInstance();
		} catch(Exception e)
		{
			sendError(request, ErrorDomain.NATIVE, 0, "Cannot construct " + mapName + ": " + e);
			return;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		// E.g. the first construction on a fresh controller answers {"id": "1"}.
		result.put("id", addRpcObjectInstance(instance, classModel).getInstanceIdentifier());
		respond(request, result);
	}

	private void invoke(Request request, WisperMethod wisperMethod, Class<?> type, Object target, Object[] params)
	{
		WisperParameterType[] types = wisperMethod.getParamTypes();
		// The count is checked first, so a missing argument never reaches convert.
		if(params.length != types.length)
		{
			sendError(request, INVALID_PARAMS, wisperMethod.getMapName() + " takes " + types.length + " parameters, got " + params.length);
			return;
		}

		Object[] values = new Object[params.length];
		try
		{
			for(int i = 0; i < params.length; i++)
			{
				// Converts in order and stops at the first bad value; INSTANCE identifiers become
				// their objects here.
				values[i] = types[i].convert(params[i], this);
			}
		} catch(IllegalArgumentException e)
		{
			sendError(request, INVALID_PARAMS, wisperMethod.getMapName() + ": " + e.getMessage());
			return;
		}

		// The Java method is chosen by the runtime types of the converted values, not by
		// paramTypes. The first public match wins, and getMethods order is unspecified when
		// several overloads accept the same values.
		Method method = findMethod(type, wisperMethod.getMethodName(), target == null, values);
		if(method == null)
		{
			sendError(request, INVALID_PARAMS, "No " + wisperMethod.getMethodName() + " of " + type.getSimpleName() + " takes these parameters");
			return;
		}

		try
		{
			// Reflection returns null for a void method, so such a call answers with a null
			// result.
			respond(request, method.invoke(target, values));
		} catch(InvocationTargetException e)
		{
			// An exception thrown inside the method is reported by its cause rather than by the
			// reflection wrapper.
			sendError(request, ErrorDomain.NATIVE, 0, String.valueOf(e.getCause()));
		} catch(IllegalAccessException e)
		{
			sendError(request, ErrorDomain.NATIVE, 0, String.valueOf(e));
		}
	}

	/**
	 * An event "X:!" from the remote side sets the property it names through the property's setter.
	 */
	private void handleEvent(Event event)
	{
		String method = event.getMethodName();
		// Only instance events set properties; class events "X!" are ignored here after the
		// callback has seen them.
		if(!method.endsWith(":!")) return;

		WisperInstanceModel instanceModel = getWisperClassInstance(event.getInstanceIdentifier());
		// The property is looked up in the instance's own class model by the event's name; the
		// class named in the method is not checked.
		WisperProperty property = instanceModel == null ? null : instanceModel.getWisperClassModel().getProperty(event.getName());
		if(property == null || property.getAccess() != WisperPropertyAccess.READ_WRITE)
		{
			logger.warn("Event sets nothing: " + method + " " + event.getInstanceIdentifier() + " " + event.getName());
			return;
		}

		try
		{
			Object value = property.getType().convert(event.getValue(), this);
			Object instance = instanceModel.getInstance();
			// Searched on the object's runtime class, static methods included; a null value
			// matches any non-primitive parameter.
			Method setter = findMethod(instance.getClass(), property.getSetterName(), false, new Object[] { value });
			if(setter == null) throw new IllegalArgumentException("No setter " + property.getSetterName() + " takes " + value);
			setter.invoke(instance, value);
		} catch(Exception e)
		{
			logger.warn("Property " + event.getName() + " not set: " + e);
		}
	}

	private static Method findMethod(Class<?> type, String name, boolean isStatic, Object[] values)
	{
		for(Method method : type.getMethods())
		{
			// Name and parameter count must match exactly; overloads with the same name are tried
			// one by one.
			if(!method.getName().equals(name) || method.getParameterTypes().length != values.length) continue;
			// Instance calls accept static methods too, and Method.invoke then ignores the target.
			if(isStatic && !Modifier.isStatic(method.getModifiers())) continue;
			if(accepts(method.getParameterTypes(), values)) return method;
		}
		return null;
	}

	private static boolean accepts(Class<?>[] parameterTypes, Object[] values)
	{
		for(int i = 0; i < values.length; i++)
		{
			Class<?> parameterType = parameterTypes[i];
			if(values[i] == null)
			{
				// null cannot be passed to a primitive parameter, so such a method is skipped.
				if(parameterType.isPrimitive()) return false;
				continue;
			}
			// Only boolean is mapped to its box. Other primitive parameters such as int reject
			// every value, since Class.isInstance is false for primitive classes.
			if(parameterType == boolean.class) parameterType = Boolean.class;
			if(!parameterType.isInstance(values[i])) return false;
		}
		return true;
	}

	private void respond(Request request, Object result)
	{
		Response response = request.createResponse();
		response.setResult(result);
		// Answers through the block that handleMessage set, which sends the response out.
		request.getResponseBlock().perform(response, null);
	}

	private void sendError(Request request, int code, String message)
	{
		sendError(request, ErrorDomain.RPC, code, message);
	}

	private void sendError(Request request, ErrorDomain domain, int code, String message)
	{
		// The error carries the request's identifier so the remote side can match it; the empty
		// response passed beside it is ignored by handleMessage's block.
		RPCErrorMessage error = new RPCErrorMessageBuilder(domain, code).withId(request.getIdentifier()).withMessage(message).build();
		request.getResponseBlock().perform(request.createResponse(), error);
	}
}

/*
 * Hands out one cached proxy per interface type, built on the first request. An interface
 * annotated with ObserverInterface gets an ObserverHandler that forwards each call to
 * EventDispatcher. Any other interface gets a ServiceHandler over a new instance of its registered
 * implementation, or null when none is registered. A service call waits for client init, opens a
 * Transaction named "Type/method" and publishes it in a thread-local while the implementation
 * runs, which is how BaseService.getTransaction reaches it. It then binds the returned future to
 * that transaction, or creates one.
 */
package com.netease.nimlib.invoke;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.avchat.AVChatService;
import com.netease.nimlib.avchat.signal.AVChatServiceImpl;
import com.netease.nimlib.biz.service.AuthServiceImpl;
import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.service.EventDispatcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What NIMClient.getService hands out. A service interface gets a proxy over its implementation
 * that opens a transaction per call and makes sure a future-typed method returns a future bound
 * to it. An {@link ObserverInterface} gets a proxy that turns {@code observeX(observer, register)}
 * into adding or removing the observer on the topic "InterfaceName/observeX".
 */
public final class ServiceRegistry {

    /**
     * Interface to implementation class; getService returns null for any non-observer interface
     * missing here.
     */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> PROXIES = new ConcurrentHashMap<>();
    /**
     * Holds a value only on the calling thread and only while the proxied method runs; a service
     * reading it later or from another thread gets null.
     */
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

    static {
        IMPLEMENTATIONS.put(AuthService.class, AuthServiceImpl.class);
        IMPLEMENTATIONS.put(AVChatService.class, AVChatServiceImpl.class);
    }

    static Transaction currentTransaction() {
        return CURRENT.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // A hit skips building; a null handler is never cached, so an unregistered type is looked
        // up again on each request.
        Object proxy = PROXIES.get(type);
        if (proxy == null) {
            InvocationHandler handler = type.isAnnotationPresent(ObserverInterface.class)
                    ? new ObserverHandler(type) : serviceHandler(type);
            if (handler == null) {
                return null;
            }
            proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
            PROXIES.put(type, proxy);
        }
        return (T) proxy;
    }

    private static InvocationHandler serviceHandler(Class<?> type) {
        Class<?> implementation = IMPLEMENTATIONS.get(type);
        if (implementation == null) {
            return null;
        }
        try {
            // Needs an accessible no-argument constructor; the one instance serves every call made
            // through this proxy.
            return new ServiceHandler(type, implementation.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + implementation, e);
        }
    }

    private static final class ServiceHandler implements InvocationHandler {

        private final Class<?> type;
        private final Object target;

        ServiceHandler(Class<?> type, Object target) {
            this.type = type;
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString go straight to the implementation, with no init wait
            // and no transaction.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(target, args);
            }
            // Blocks until client init finishes, so the implementation runs only on an initialised
            // client.
            NimClientContext.awaitInit();
            // For example, login on AuthService is named "AuthService/login".
            Transaction transaction = new Transaction(type.getSimpleName() + "/" + method.getName());
            Object result;
            // Set before the call so the implementation can fetch it; removed in finally so a
            // later call on the same thread never sees a stale transaction.
            CURRENT.set(transaction);
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the implementation's own exception instead of the reflective wrapper.
                throw e.getCause();
            } finally {
                CURRENT.remove();
            }
            // bind only takes effect when the future has no transaction yet, so a future the
            // service built around its own transaction keeps it.
            if (result instanceof TransactionFuture) {
                ((TransactionFuture) result).bind(transaction);
            } else if (result == null && InvocationFuture.class.isAssignableFrom(method.getReturnType())) {
                // A null result from a method whose return type is InvocationFuture becomes a
                // future over this call's transaction, and the implementation reports its outcome
                // through that transaction.
                result = new TransactionFuture(transaction);
            }
            return result;
        }
    }

    private static final class ObserverHandler implements InvocationHandler {

        private final Class<?> type;

        ObserverHandler(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                // There is no target, so equals compares proxy identity, hashCode uses the
                // identity hash, and toString gives the interface name.
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getName();
            }
            // For example, observeBar on interface Foo uses the topic "Foo/observeBar"; the
            // method's first argument must be the Observer and its second the Boolean register
            // flag.
            EventDispatcher.observe(type.getSimpleName() + "/" + method.getName(), (Observer) args[0],
                    (Boolean) args[1]);
            // The result is always null, which fits void observe methods.
            return null;
        }
    }
}

/*
 * Routes calls made on interface proxies to weakly held service implementations. getService and
 * registerServiceWeakly share one Service per uid, created on first use by either, and that
 * Service's ProxyContainer owns the proxy. Each annotated proxy call becomes a MethodCall holding
 * serialized copies of its arguments and is posted to the shared handler. The handler runs the
 * call on the thread pool when an instance is present; otherwise buffered calls wait in a list
 * until registration flushes it. Buffered calls block the caller on the call's future, while
 * signal calls return at once and are dropped when no instance is present.
 */
package de.brilaro.core.mbus;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MBusImpl implements MessageBus {

    /**
     * Keyed by uid. Each entry is created once by ensureService and never removed, so
     * unregistering only clears the instance.
     */
    private Map<String, Service> services;

    /**
     * Has a core of two threads, an unbounded maximum and a SynchronousQueue. Each task is handed
     * straight to a thread, a new thread starts whenever all are busy, and threads above the core
     * end after 120 idle seconds.
     */
    private ThreadPoolExecutor executorQueue;

    /**
     * Shared by every Service. All buffering and dispatch steps are posted to it, so the
     * bufferedCalls lists are only touched inside its tasks.
     */
    private IHandler handler;

    MBusImpl() {
        // Initial capacity 100, load factor 0.9, concurrency level 1.
        services = new ConcurrentHashMap<String, MBusImpl.Service>(100, 0.9f, 1);
        executorQueue = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 120L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new NamedThreadFactory("messagebus", Thread.NORM_PRIORITY, true));
        handler = new HandlerFactory.CommonHandler();
    }

    /**
     * Registers an implementation for the specific service. The given uid must match exactly at the client
     * registration else it has no effect. The given serviceContract interface type must match the contract on client
     * side else it will not match. <br>
     * The instance is weakly referenced. Therefore those services should create and manage their implementations in a
     * single instance. <b>You should unregister the service from the bus, if it is shutdown properly to avoid side
     * effects of queued calls.</b>
     * 
     * @param uid Its a service identifier, which must be unique within the instance boundary.
     * @param serviceContract The public service contract interface type
     * @param instance The instance, which implements the serviceContract interface type
     */
    @Override
    public <E> void registerServiceWeakly(String uid, Class<E> serviceContract, E instance) {
        // Creates the Service if a client asked for it first, and throws if the uid is already
        // bound to another contract.
        Service service = ensureService(uid, serviceContract);
        service.updateInstance(instance);
        // The flush is posted after the instance is set, so calls buffered while no instance was
        // present are submitted now in their queued order.
        service.getProxyContainer().notifyQueuedCalls();
    }

    /**
     * Unregisters the service explicitly from the MBus. This is optional but the safer way to keep the system
     * consistent.
     * 
     * @param uid The uid of the service instance.
     */
    @Override
    public void unregisterService(String uid) {
        // Uses get rather than ensureService, so an unknown uid is silently ignored.
        Service service = services.get(uid);
        if (service != null) {
            // The Service and its proxy stay in the map. Later buffered calls queue up again until
            // a new registration, and signals are dropped.
            service.updateInstance(null);
        }
    }

    @Override
    public <E> void registerSignalReceiver(Class<E> serviceContract, E instance) {
        throw new NotYetImplementedException();
    }

    @Override
    public <E> void unregisterSignalReceiver(Class<E> serviceContract, E instance) {
        throw new NotYetImplementedException();
    }

    @Override
    public <E> E getService(String uid, Class<E> contract) {
        // The proxy is created once per uid, so every caller of the same uid gets the same proxy
        // object, even before any implementation is registered.
        Service service = ensureService(uid, contract);
        return (E) service.getProxyContainer().getProxy();
    }

    /**
     * Validates the arguments, returns the Service for uid (creating it if needed) and checks that
     * the contract matches the one the Service was created with.
     */
    private Service ensureService(String uid, Class<?> contract) {
        if (uid == null) {
            throw new IllegalArgumentException("uid may not be null");
        }

        if (contract == null) {
            throw new IllegalArgumentException("contract may not be null");
        }

        Service service = services.get(uid);

        // Double-checked lookup: the unlocked get serves the common case, and the second get under
        // the lock makes two threads racing on a new uid create only one Service.
        if (service == null) {
            synchronized (services) {
                service = services.get(uid); // just to be sure
                if (service == null) {
                    service = new Service(handler, executorQueue, uid, contract);
                    services.put(uid, service);
                }
            }
        }

        // Compares class names, so the first registration or lookup of a uid fixes its contract.
        // For example, after getService("a", Foo.class), a call to getService("a", Bar.class)
        // throws here.
        if (!service.getContractClassName().equals(contract.getName())) {
            throw new IllegalArgumentException("contract types mismatch. Expected " + service.getContractClassName()
                    + " but got " + contract.getName());

        }
        return service;
    }

    /**
     * Chosen per method by determineMeta from the method's annotation.
     */
    private static enum MType {
        BufferedInvocation,
        SignalInvocation
    }

    /**
     * Per-uid state shared by the proxy side and the registration side: the contract name, the
     * single ProxyContainer and a weak reference to the current implementation.
     */
    private static class Service {
        private final IHandler handler;
        private final String uid, clazz;
        private final ProxyContainer proxyContainer;
        private WeakReference<?> serviceInstance;
        private final Executor executor;

        Service(IHandler handler, Executor executor, String uid, Class<?> clazz) {
            this.handler = handler;
            this.uid = uid;
            this.clazz = clazz.getName();

            this.proxyContainer = new ProxyContainer(this, clazz);
            // Starts empty, so calls made before registration see a null instance.
            this.serviceInstance = new WeakReference(null);
            this.executor = executor;
        }

        String getContractClassName() {
            return clazz;
        }

        void updateInstance(Object instance) {
            // Replaces the reference instead of changing it; passing null is how unregisterService
            // clears the instance.
            this.serviceInstance = new WeakReference(instance);
        }

        ProxyContainer getProxyContainer() {
            return proxyContainer;
        }

        /**
         * Returns null when nothing is registered or the registered instance has been garbage
         * collected.
         */
        Object getServiceInstance() {
            return this.serviceInstance.get();
        }

        void post(Runnable task) {
            handler.post(task);
        }

        Executor getExecutor() {
            return executor;
        }
    }

    /**
     * Owns the dynamic proxy for one contract and the list of buffered calls waiting for an
     * implementation.
     */
    private static class ProxyContainer {
        private final Service service;
        private final Class<?> type;
        private final Object instance;
        /**
         * FIFO of buffered calls; only added to and polled inside tasks posted to the handler.
         */
        private LinkedList<MethodCall> bufferedCalls;

        ProxyContainer(Service service, Class<?> type) {
            this.service = service;
            this.type = type;
            this.bufferedCalls = new LinkedList<MBusImpl.MethodCall>();
            // The proxy implements only the contract interface and is defined in that interface's
            // class loader.
            instance = Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Proxies also route equals, hashCode and toString through here. Those methods
                    // carry no annotation, so they are answered locally by proxy identity.
                    if (method.getDeclaringClass() == Object.class) {
                        String name = method.getName();
                        if (name.equals("equals")) {
                            return proxy == args[0];
                        } else if (name.equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (name.equals("toString")) {
                            return type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                        }
                    }
                    // Throws for methods with neither annotation, before anything is serialized or
                    // posted.
                    MethodMeta meta = determineMeta(method);
                    Object result;
                    switch (meta.getType()) {
                        case BufferedInvocation:
                            // Arguments are serialized here, on the caller's thread, so later
                            // changes the caller makes to its argument objects do not reach the
                            // service.
                            MethodCall call = new MethodCall(method, args);
                            invokeBuffered(call);

                            // perform a blocking call on the event delegator thread of client and yield it
                            BufferedInvocation annotation = (BufferedInvocation) meta.getAnnotation();
                            try {
                                // A timeout of 0 waits without limit; any other value is used
                                // together with the annotation's time unit.
                                if (annotation.timeout() == 0) {
                                    // forever
                                    result = call.getSyncResult().get();
                                } else {
                                    result = call.getSyncResult().get(annotation.timeout(), annotation.timeunit());
                                }
                            } catch (ExecutionException e) {
                                // the caller gets the service method's own exception, not the future's wrappers
                                Throwable cause = e.getCause();
                                // executeNow stores the Throwable from Method.invoke, which wraps
                                // the service's own exception in InvocationTargetException; that
                                // wrapper is removed here.
                                throw cause instanceof InvocationTargetException ? cause.getCause() : cause;
                            }
                            break;
                        case SignalInvocation:
                            // Checked on every call, since the caller never receives a result from
                            // a signal.
                            if (!method.getReturnType().equals(Void.TYPE)) {
                                throw new RuntimeException("signal methods must return void");
                            }
                            call = new MethodCall(method, args);
                            invokeSignal(call);
                            result = null;
                            break;
                        default:
                            throw new InternalError();
                    }
                    return result;
                }
            });
        }

        /**
         * Signals are not buffered: if no instance is present when the handler runs the task, the
         * call is dropped and its future is never completed.
         */
        private void invokeSignal(final MethodCall call) {
            // dispatch now
            service.post(new Runnable() {
                public void run() {
                    Object instance = service.getServiceInstance();
                    if (instance != null) {
                        call.executeNow(service.getExecutor(), instance);
                    }
                }
            });
        }

        /**
         * Appends the call to the buffer and flushes only if an instance is present. Otherwise the
         * call waits for registerServiceWeakly, and the blocked caller waits with it.
         */
        private void invokeBuffered(final MethodCall call) {
            // dispatch the call asynchronous on the event delegator thread of the client
            service.post(new Runnable() {
                public void run() {
                    // so we can assume, that all methods are sequentially issued here
                    bufferedCalls.add(call);
                    Object instance = service.getServiceInstance();
                    if (instance != null) {
                        // The flush is posted as a further handler task rather than run inline.
                        notifyQueuedCalls();
                    }
                }
            });
        }

        /**
         * Drains the whole buffer in FIFO order against the instance read once at the start of the
         * task. Each call is submitted separately to the executor, so their executions on the pool
         * may overlap.
         */
        private void notifyQueuedCalls() {
            service.post(new Runnable() {
                public void run() {
                    Object instance = service.getServiceInstance();
                    if (instance != null) {
                        while (bufferedCalls.size() > 0) {
                            MethodCall call = bufferedCalls.poll();
                            if (call == null) {
                                return;
                            }

                            call.executeNow(service.getExecutor(), instance);
                        }
                    }
                }
            });
        }

        Object getProxy() {
            return instance;
        }

        /**
         * SignalInvocation takes precedence when a method carries both annotations.
         */
        private MethodMeta determineMeta(Method method) {
            SignalInvocation signalInvocation = (SignalInvocation) method.getAnnotation(SignalInvocation.class);
            MethodMeta meta;
            if (signalInvocation != null) {
                meta = new MethodMeta(signalInvocation, MType.SignalInvocation);
            } else {
                BufferedInvocation bufferedInvoc = (BufferedInvocation) method.getAnnotation(BufferedInvocation.class);
                if (bufferedInvoc != null) {
                    meta = new MethodMeta(bufferedInvoc, MType.BufferedInvocation);
                } else {
                    throw new RuntimeException("cannot invoke method without any invocation declaration: "
                            + method.getDeclaringClass().getName() + "." + method.getName());
                }
            }
            return meta;
        }
    }

    /**
     * One proxy call: the method, its arguments as serialized snapshots, and the future the caller
     * waits on.
     */
    private static class MethodCall {
        private final Method method;
        private final SerializedObject[] arguments;
        private final SettableFuture<Object> asyncMethodResult;

        public MethodCall(Method method, Object[] args) {
            this.method = method;

            // a proxy passes null instead of an empty array for methods without parameters
            arguments = new SerializedObject[args == null ? 0 : args.length];
            // Each argument is serialized on its own; an argument that cannot be serialized throws
            // a RuntimeException in the caller's thread.
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = new SerializedObject(args[i]);
            }
            asyncMethodResult = SettableFuture.create();
        }

        public SettableFuture<?> getSyncResult() {
            return asyncMethodResult;
        }

        /**
         * Calls the method on the executor, where the given service instance lives inside.
         * 
         * @param executor
         * @param obj the service instance
         */
        public void executeNow(Executor executor, final Object obj) {
            // Arguments are deserialized on the pool thread, so the service works on its own
            // copies.
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        Object[] params = new Object[arguments.length];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = arguments[i].read();
                        }

                        // invoke the method
                        Object res = method.invoke(obj, params);

                        // let's negotiate force copy semantics
                        SerializedObject bloodBrainBarrier = new SerializedObject(res);
                        // The result goes through the same serialize and read round trip, so the
                        // caller receives a copy. A void method yields null, which stays null.
                        Object clone = bloodBrainBarrier.read();
                        asyncMethodResult.set(clone);
                    } catch (Throwable e) {
                        // store the error
                        e.printStackTrace();
                        // Any failure, including deserialization errors or a result that cannot be
                        // serialized, completes the future exceptionally instead of leaving the
                        // caller blocked.
                        asyncMethodResult.setException(e);
                    }
                }
            });
        }
    }

    /**
     * Pairs the found annotation with its kind so invoke can cast it back, for example to read
     * BufferedInvocation's timeout.
     */
    private static class MethodMeta {
        private final Annotation annotation;
        private final MType type;

        public MethodMeta(Annotation annotation, MType type) {
            this.annotation = annotation;
            this.type = type;
        }

        public Annotation getAnnotation() {
            return annotation;
        }

        public MType getType() {
            return type;
        }
    }

    /**
     * Snapshot of one value as bytes plus its runtime class, which read uses to pick the same
     * decoding that serialize used.
     */
    private static class SerializedObject {

        private final boolean isNull;
        private final byte[] data;
        private final Class<?> clazz;

        public SerializedObject(Object obj) {
            if (obj == null) {
                isNull = true;
                data = null;
                clazz = null;
            } else {
                // Serialization happens eagerly in the constructor; an IOException is rethrown as
                // an unchecked exception.
                clazz = obj.getClass();
                isNull = false;
                try {
                    data = serialize(obj);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Each call builds a new object from the stored bytes, so repeated reads give independent
         * copies.
         */
        Object read() throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
            Object obj;
            if (isNull) {
                obj = null;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);

                // The branch order must match serialize. For example, a String is written with
                // writeUTF, so readObject would not decode it.
                if (clazz == Float.TYPE || clazz == Float.class) {
                    obj = ois.readFloat();
                } else if (clazz == String.class) {
                    obj = ois.readUTF();
                } else if (Externalizable.class.isAssignableFrom(clazz)) {
                    // Needs a public no-argument constructor; the state is then restored by
                    // readExternal from the stream.
                    Externalizable ext = (Externalizable) clazz.newInstance();
                    ext.readExternal(ois);
                    obj = ext;
                } else if (Serializable.class.isAssignableFrom(clazz)) {
                    obj = ois.readObject();
                } else {
                    throw new RuntimeException(
                            "obviously something new has been serialized but the read method has not been updated for that");
                }
            }
            return obj;
        }

        /**
         * Float and String are written as raw stream data rather than as objects. Other
         * Serializable types, including the other boxed primitives, go through writeObject.
         */
        private byte[] serialize(Object obj) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            Class<?> cls = obj.getClass();
            if (cls == Float.TYPE || cls == Float.class) {
                oos.writeFloat((Float) obj);
                // Closing flushes the object stream's buffer into baos before its bytes are taken.
                oos.close();
                return baos.toByteArray();
            } else if (cls == String.class) {
                oos.writeUTF((String) obj);
                oos.close();
                return baos.toByteArray();
            } else if (Externalizable.class.isAssignableFrom(cls)) {
                Externalizable ext = (Externalizable) obj;
                ext.writeExternal(oos);
                oos.close();
                return baos.toByteArray();
            } else if (Serializable.class.isAssignableFrom(cls)) {
                oos.writeObject(obj);
                oos.close();
                return baos.toByteArray();
            }
            // Reached only for values that are neither Externalizable nor Serializable.
            throw new RuntimeException("only native/primitive types are supported or externalizable/serializable, but not " + cls);
        }
    }
}

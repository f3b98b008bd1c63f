package de.brilaro.core.mbus;

/**
 * A MessageBus allows asynchronous invocation from client instances to service instances.
 * A service is identified by its id and the registered public interface. To simplify the system, the MessageBus bridges two
 * concepts: the service and the listener pattern. Both may work either synchronously or asynchronously.
 * <br>
 * <h2>Services</h2> Services may be registered or unregistered explicitly. The MessageBus takes care of the calling
 * parameter semantics and encapsulation architectures of the underlying Java Type System. At the moment following
 * rules do apply:
 * <ul>
 * <li>only interface contracts are allowed, registering or requesting a class-type-service is illegal</li>
 * <li>interface declared methods, specifically signals (void methods) are issued asynchronously on the receiver side</li>
 * <li>buffered invocation methods ALWAYS block at least until the receiver finished the call or the declared timeout
 * has elapsed.</li>
 * <li>parameters of methods support primitive types, Externalizable and Serializable objects, where the last have the
 * disadvantage will always cause a deep copy. Externalizable types may perform a shallow copy.</li>
 * <li>registering or requesting an interface is the point of trust. Asserting act parameter contracts is a development
 * obligation or even more on specific cases, like cryptography, parsing, etc. the business layer itself is the
 * specified, trusted part in the danger zone!</li>
 * <li>collections are handled with care. They transfer of course always immutable until {@linkplain java.io.Serializable}
 * and {@linkplain java.io.Externalizable} ar considered. Those types will transfer deeply including the underlying data
 * which will cause a massive CPU time burst depending on the amount of serializeables and the type of the streams. We
 * suggest without further tests outside type restrictions:
 * <ul>
 * <li>using types at least containing externalizable, native or immutable types
 * <li>use arrays instead of lists
 * <li>test and measure the time for the call (performance critical systems)
 * <li>the networking style: using primitive objects in the simplest form is the best way.</li>
 * </ul>
 * </li>
 * 
 * </ul>
 */
public interface MessageBus {

    /**
     * Registers an implementation for the specific service. The given uid must match exactly at the client
     * registration else it has no effect. The given serviceContract interface type must match the contract on client
     * side else it will not match. <b>You should unregister the service from the bus, if it is shutdown properly to
     * avoid side effects of queued calls.</b> Even without calling {@link #unregisterService(String)} the MessageBus is
     * able to automatically detect, when the contained instance is gone, because the instance is linked via weak
     * references. But the implementation is not able to detect, if the client is gone as well.
     * 
     * @param uid Its a service identifier, which must be unique on the relative receiver side. The service may be
     *            separated in contract side and receiver side. See also the actually implementations for the semantics.
     * @param serviceContract The public service contract interface type
     * @param instance The instance, which implements the serviceContract interface type
     */
    public <E> void registerServiceWeakly(String uid, Class<E> serviceContract, E instance);

    /**
     * This is optional but the safer way to keep the system consistent.
     * Unregisters the service explicitly from the MessageBus.
     * 
     * @param uid The uid of the service instance.
     * @see {@link #registerServiceWeakly(String, Class, Object)} for further information
     */
    public void unregisterService(String uid);

    /**
     * Registers an implementation of the given serviceContract. There is a 1:n relation between a contract and the
     * amount of implementations. The weak reference pattern applies to.
     * 
     * @param serviceContract The public service contract interface type
     * @param instance The instance, which implements the serviceContract interface type
     */
    public <E> void registerSignalReceiver(Class<E> serviceContract, E instance);

    /**
     * Unregisters the given instance of the given contract.
     * 
     * @param serviceContract The public service contract interface type
     * @param instance The instance, which implements the serviceContract interface type
     */
    public <E> void unregisterSignalReceiver(Class<E> serviceContract, E instance);

    /**
     * Lookups a service for the given interface from the registry. The contract check is done on the client side
     * immediately.
     * 
     * @param uid The uid of the service instance.
     * @param serviceContract The public service contract interface type
     * @return The proxy instance wrapping service.
     */
    public <E> E getService(String uid, Class<E> serviceContract);

}

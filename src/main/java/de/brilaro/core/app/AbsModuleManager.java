/*
 * Creates a fixed set of modules in dependency order and tracks their startup. The constructor
 * checks the modules and their declared dependencies, then builds a lookup of per-module holders
 * keyed by module id. startModuleCreation repeatedly creates the highest-priority module whose
 * remaining dependency list is empty. When a module reports completion through setInitComplete,
 * every dependency on it is removed from the other holders. A task posted to the handler then
 * notifies listeners, tells the module it is ready and resumes creation, so dependents get
 * unblocked in turn. getModule only hands out modules that have reached CREATED, and reset
 * rebuilds all bookkeeping from the original module list.
 */
package de.brilaro.core.app;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.log.IDebugInformationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module is the concrete module type the subclass manages; post delegates to the handler fetched
 * in init.
 */
public abstract class AbsModuleManager<Module extends IModule> implements IHandler, IDebugInformationProvider {

    /**
     * Called once per module whose init completes, from a task posted to the handler, and again
     * for each already-completed module when a listener registers with replay.
     */
    public static interface ModuleListener {
        void onModuleInitComplete(AbsModuleManager<?> absModuleManager, IModule module);
    }

    /**
     * Only UNKOWN and CREATED are ever assigned by this class; the other values are never set
     * here.
     */
    public static enum ModuleState {
        UNKOWN, CREATED, RESTARTED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED, CRASHED
    }

    protected IHandler mHandler;
    protected HashMap<String, ModuleHolder> mLookup;
    /**
     * True once every holder has reached CREATED; cleared by reset.
     */
    private boolean mDone;
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Copy-on-write lets a listener register or unregister itself during a notification without a
     * ConcurrentModificationException, because each loop iterates a snapshot.
     */
    private List<ModuleListener> mModuleListeners = new CopyOnWriteArrayList<ModuleListener>();
    protected Comparator<ModuleHolder> mPrioComparator = new Comparator<AbsModuleManager<Module>.ModuleHolder>() {

        @Override
        public int compare(ModuleHolder lhs, ModuleHolder rhs) {
            // Sorts by descending priority: for priorities 5 and 2, compare(5-holder, 2-holder)
            // gives 2 - 5 = -3, so the priority-5 holder comes first.
            return rhs.module.getPriority() - lhs.module.getPriority();
        }

    };
    /**
     * Kept so that reset can call reset on each module and rebuild the lookup from the same list.
     */
    private List<Module> mModules;

    /**
     * Validation runs here and throws on a null module, a duplicate id, a null or self dependency,
     * or a missing obligatory dependency. Creation does not start until startModuleCreation is
     * called.
     */
    public AbsModuleManager(List<Module> modules) {
        mModules = modules;
        init(modules);
    }

    public void registerModuleListener(ModuleListener listener) {
        registerModuleListener(listener, false);
    }

    /**
     * Removing first keeps a listener in the list at most once, even when it registers twice.
     */
    public void registerModuleListener(final ModuleListener listener, boolean recapitulateEvents) {
        unregisterModuleListener(listener);
        mModuleListeners.add(listener);
        if (recapitulateEvents) {
            // The replay is posted, so it runs later on the handler. It reports the modules that
            // are init-complete when it runs, in HashMap order rather than priority order.
            post(new Runnable() {

                @Override
                public void run() {
                    for (ModuleHolder holder : mLookup.values()) {
                        if (holder.initComplete) {
                            listener.onModuleInitComplete(AbsModuleManager.this, holder.module);
                        }
                    }

                }
            });
        }
    }

    public void unregisterModuleListener(ModuleListener listener) {
        mModuleListeners.remove(listener);
    }

    private void notifyModuleInitComplete(IModule module) {
        for (ModuleListener l : mModuleListeners) {
            l.onModuleInitComplete(this, module);
        }
    }

    private void init(List<Module> modules) {
        // The handler is looked up again on every init, so reset also picks up the current default
        // handler.
        mHandler = HandlerFactory.getInstance().getDefaultHandler();
        mLookup = new HashMap<String, ModuleHolder>();
        for (Module module : modules) {
            if (module == null) {
                throw new IllegalArgumentException("a null module is not allowed");
            }
            if (mLookup.containsKey(module.getId())) {
                throw new RuntimeException("another module with the same id is already added: " + module.getId());
            }
            ModuleHolder holder = new ModuleHolder();
            holder.module = module;
            // A fresh list is used because dependencies are removed from it as other modules
            // complete, and that must not alter the list the module returned.
            holder.dependencies = new ArrayList<ModuleDependency>();
            List<ModuleDependency> dependencies = module.getDependencies();
            if (dependencies != null) {
                for (ModuleDependency d : dependencies) {
                    holder.dependencies.add(d);
                }
            }

            holder.virtualState = ModuleState.UNKOWN;

            mLookup.put(module.getId(), holder);

        }

        logger.info(dumpModules());

        // Runs only after every holder is in the map, because resolving a dependency target needs
        // the complete lookup.
        checkDependencyPreconditions();

    }

    /**
     * Listeners survive a reset. Each module's reset runs before init, which replaces every holder
     * with a new UNKOWN one.
     */
    public void reset() {
        mDone = false;
        for (Module m : mModules) {
            m.reset(this);
        }
        init(mModules);
    }

    /**
     * A holder qualifies only when it is still UNKOWN and all its dependencies are gone. For
     * example, A with priority 5 and B with priority 2, both free, returns A. Modules whose
     * dependencies never complete are never returned.
     */
    protected ModuleHolder findNextCreateable() {
        ArrayList<ModuleHolder> tmpList = new ArrayList<AbsModuleManager<Module>.ModuleHolder>();
        for (ModuleHolder holder : mLookup.values()) {
            if (holder.dependencies.size() == 0 && holder.virtualState == ModuleState.UNKOWN) {
                tmpList.add(holder);
            }
        }

        if (tmpList.size() == 0) {
            return null;
        } else if (tmpList.size() == 1) {
            return tmpList.get(0);
        } else {
            return prioritize(tmpList).get(0);
        }

    }

    public boolean isDone() {
        return mDone;
    }

    /**
     * Despite the name, this returns true while any holder is not yet CREATED, and false only when
     * all are.
     */
    protected boolean hasAnyCreateables() {

        for (ModuleHolder holder : mLookup.values()) {
            if (holder.virtualState != ModuleState.CREATED) {
                return true;
            }
        }
        return false;
    }

    protected void startModuleCreation() {

        ModuleHolder holder;
        // findNextCreateable is asked again after every creation, because a synchronous
        // setInitComplete inside onModuleCreate can unblock dependents within this same loop.
        while ((holder = findNextCreateable()) != null) {
            logger.info("onModuleCreate: " + holder.module.getId() + " (" + holder.module.getClass() + ")");
            holder.lifecycle = holder.module.onModuleCreate(this);
            // A synchronous module must call setInitComplete from inside its onModuleCreate, so
            // initComplete must already be true when it returns.
            if (holder.lifecycle == ModuleLifecycle.SYNCHRONOUS && !holder.initComplete) {
                throw new RuntimeException(
                        "if you do a synchronous setup of your module than you have to call setInitComplete in onModuleCreate");
            }

            if (holder.lifecycle == ModuleLifecycle.ASYNCHRONOUS) {
                logger.info("module " + holder.module.getId() + " is asynchronous");
            }
            // The state is set only after onModuleCreate returns. The next findNextCreateable call
            // therefore skips this module, while dependents freed during the call can be picked.
            holder.virtualState = ModuleState.CREATED;

        }
        // mDone means every module was created, not that asynchronous modules have completed their
        // init.
        if (!hasAnyCreateables()) {
            mDone = true;
            logger.info("no more modules to create");
        }

    }

    public List<Module> getModules() {
        // Uses the same lock as setInitComplete. The result is a new list in descending priority
        // order.
        synchronized (mLookup) {
            ArrayList<ModuleHolder> holders = prioritize(mLookup.values());
            List<Module> sortedModules = new ArrayList<Module>(holders.size());
            for (ModuleHolder h : holders) {
                sortedModules.add(h.module);
            }
            return sortedModules;
        }
    }

    /**
     * Returns true for a CREATED module even if it has not yet called setInitComplete.
     */
    @Deprecated
    public boolean isModuleReady(String id) {
        ModuleHolder holder = mLookup.get(id);
        return holder != null && holder.virtualState == ModuleState.CREATED;
    }

    /**
     * Returns a sorted copy, so the caller's collection and the lookup's order are left untouched.
     */
    protected ArrayList<ModuleHolder> prioritize(Collection<ModuleHolder> col) {
        ArrayList<ModuleHolder> tmp = new ArrayList<ModuleHolder>(col.size());
        tmp.addAll(col);
        Collections.sort(tmp, mPrioComparator);
        return tmp;
    }

    protected String dumpModules() {

        StringBuilder sb = new StringBuilder();

        for (ModuleHolder holder : mLookup.values()) {
            sb.append("mod ")
                    .append(holder.module.getId())
                    .append(" depends from:\n");
            if (holder.dependencies.size() == 0) {
                sb.append("   ");
                sb.append("-\n");
            } else {
                for (ModuleDependency dh : holder.dependencies) {
                    sb.append("   ").append(dh).append("\n");
                }
            }
            sb.append("\n");

        }
        return sb.toString();

    }

    protected void checkDependencyPreconditions() {

        ModuleDependency dh;
        Module otherModule;

        for (ModuleHolder holder : mLookup.values()) {

            Iterator<ModuleDependency> it = holder.dependencies.iterator();
            while (it.hasNext()) {
                dh = it.next();

                // reject null and self dependencies
                if (dh.getDependsFrom() == null) {
                    throw new RuntimeException("depends from rule may not be null");
                } else if (dh.getDependsFrom().equals(holder.module.getId())) {
                    throw new RuntimeException("a module may not depend on itself");
                }

                otherModule = getModuleInternal(dh.getDependsFrom());

                if (otherModule == null) {
                    if (dh.getRule() == ModuleDependency.DependencyRule.OBLIGATORY) {
                        throw new RuntimeException("the module " + holder.module.getId()
                                + " depends from the undeclared module " + dh.getDependsFrom());
                    } else if (dh.getRule() == ModuleDependency.DependencyRule.OPTIONAL) {
                        logger.info("the module " + holder.module.getId()
                                + " depends from the undeclared but optional module " + dh.getDependsFrom()
                                + ", removing dependency");
                        // Removal goes through the iterator to avoid a
                        // ConcurrentModificationException. Without it the dependency would never
                        // be cleared and the module would never become creatable.
                        it.remove();
                    } else {
                        // Reached for any rule value other than OBLIGATORY or OPTIONAL.
                        throw new InternalError();
                    }

                } // if other module == null

            } // for each dependency

        } // for each holder

    }

    /**
     * Throws for an unknown module or a second call. Dependents are unblocked before this method
     * returns, and the rest of the work follows asynchronously on the handler.
     */
    public void setInitComplete(final Module module) {
        synchronized (mLookup) {
            ModuleHolder holder = mLookup.get(module.getId());
            if (holder == null) {
                throw new RuntimeException("cannot complete a non-added module");
            } else if (holder.initComplete) {
                throw new RuntimeException("you may not call initComplete multiple times");
            }
            holder.initComplete = true;
            // Done under the lock and before posting, so a startModuleCreation loop already
            // running can pick up the freed dependents.
            removeDependencies(module.getId());
            logger.info("completed startup of mod " + module.getId());
            // Posted rather than run inline, so listeners, onModuleReady and the next creation
            // round execute on the handler after the caller returns.
            post(new Runnable() {
                @Override
                public void run() {
                    notifyModuleInitComplete(module);
                    module.onModuleReady(AbsModuleManager.this);
                    startModuleCreation();
                }
            });

        }

    }

    /**
     * Removes matching dependencies from every holder, including ones already created, where
     * nothing uses them any more.
     */
    protected void removeDependencies(String id) {
        for (ModuleHolder holder : mLookup.values()) {
            Iterator<ModuleDependency> iter = holder.dependencies.iterator();
            while (iter.hasNext()) {
                ModuleDependency d = iter.next();
                if (d.getDependsFrom().equals(id)) {
                    iter.remove();
                }
            }
        }

    }

    /**
     * Returns the module in any state, unlike getModule, which requires CREATED.
     */
    @Deprecated
    public Module getPendingModule(String id) {
        ModuleHolder holder = mLookup.get(id);
        return holder == null ? null : holder.module;
    }

    /**
     * Returns null for an unknown id, but throws for a known module that is not yet CREATED. For
     * example, asking for a dependency that was never declared fails while the module is still
     * UNKOWN.
     */
    public Module getModule(String id) {
        ModuleHolder holder = mLookup.get(id);
        IModule module;
        if (holder == null) {
            module = null;
        } else {
            if (holder.virtualState == ModuleState.CREATED) {
                // the only case where we should query anything
                module = holder.module;
            } else {
                throw new RuntimeException("accessing a module["
                        + id
                        + "] which is in state "
                        + holder.virtualState
                        + " is probably caused by a wrong dependency configuration");
            }
        }

        return (Module) module;
    }

    /**
     * Ignores state; used while validating, before anything has been created.
     */
    private Module getModuleInternal(String id) {
        ModuleHolder holder = mLookup.get(id);
        return holder == null ? null : holder.module;
    }

    @Override
    public void pullDebugInformation(Map<String, String> map) {

        // Each provider writes into its own map, and its keys are prefixed with the module id:
        // module "net" with key "host" becomes "net_host". Prefixing keeps keys from different
        // modules from overwriting each other.
        for (Module module : getModules()) {

            if (module instanceof IDebugInformationProvider) {
                IDebugInformationProvider dp = (IDebugInformationProvider) module;
                HashMap<String, String> tmp = new HashMap<String, String>();
                dp.pullDebugInformation(tmp);
                for (String key : tmp.keySet()) {
                    map.put(module.getId() + "_" + key, tmp.get(key));
                }
            }
        }

    }

    @Override
    public boolean post(Runnable r) {
        return mHandler.post(r);
    }

    /**
     * Per-module bookkeeping: dependencies shrinks as targets complete, initComplete is set once
     * by setInitComplete, and lifecycle is whatever onModuleCreate returned.
     */
    public class ModuleHolder {
        protected ModuleHolder() {
        }

        public Module module;
        public List<ModuleDependency> dependencies;
        public boolean initComplete;

        public ModuleState virtualState;

        public ModuleLifecycle lifecycle;

    }

    /**
     * Returns any given module and casts it to the expected interface.
     *
     * @param id    the id of the module
     * @param clazz the java class object of the module
     * @param <E>   the concrete runtime interface
     * @return the module instance or null if id not found
     */
    public <E> E getModule(String id, Class<E> clazz) {
        // The cast is unchecked because of erasure, so a type mismatch surfaces as a
        // ClassCastException where the caller assigns the result.
        return (E) getModule(id);
    }

    /**
     * Tries an exact class match first and then any subtype, each in descending priority order. A
     * match found this way still goes through getModule(String), so it throws if that module is
     * not yet CREATED.
     */
    public <E> E getModule(Class<E> clazz) throws ExceptionMissingModule {
        for (Module m : getModules()) {
            if (m.getClass() == clazz) {
                return (E) getModule(m.getId());
            }
        }

        // now start a second search based on the instanceof relation
        for (Module m : getModules()) {
            if (clazz.isAssignableFrom(m.getClass())) {
                return (E) getModule(m.getId());
            }
        }

        throw new ExceptionMissingModule("no module of the requested class is available: " + clazz.getName());


    }


}

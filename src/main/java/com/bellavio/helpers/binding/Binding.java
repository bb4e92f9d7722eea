package com.bellavio.helpers.binding;

import com.bellavio.helpers.BiBoolConsumer;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.TriConsumer;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** A binding that calls the action with the observable's value, initially and on every change. */
public class Binding<T> implements IDisposable
{
	private Observable<T> target;
	private Consumer<T> action;
	
	public Binding(Observable<T> target, Consumer<T> action)
	{
		this.target = Misc.notNull(target, "target");
		this.action = Misc.notNull(action, "action");
		// The action sees the current value first, then is registered for later changes.
		action.accept(target.get());
		target.Changed.register(action);
	}
	
	@Override
	public void dispose()
	{
		if (target == null)
			return;
		Observable<T> originalTarget = target;
		target = null;
		// Target is cleared first so that repeated or reentrant dispose calls return early.
		originalTarget.Changed.unregister(action);
		action = null;
	}
	
	/**
	 * Returns a bool observable and a disposable, which registers to ob1 and keeps itself updated in relation to ob1's value,
	 * according to the provided rule.
	 * 
	 * The boolean observable's initial value is set to the result of (evaluate(ob1)).
	 * When ob1 changes, the boolean observable's value is set to the result of (evaluate(ob1)).
	 */
	public static <A> Pair<BoolObservable, IDisposable> translate(Observable<A> ob1, Predicate<A> evaluate)
	{
		// The initial value is evaluated once here; later values come only from ob1's change
		// events.
		MyBoolObservable observable = new MyBoolObservable(evaluate.test(ob1.get()));
		DisposableWrapper registerAtObs = new DisposableWrapper(ob1.Changed.registerHandler(a -> observable.set(evaluate.test(a))));
		// The returned observable is read-only; only the registered handler can set it, until the
		// disposable is called.
		return new Pair<BoolObservable, IDisposable>(observable.Getter, registerAtObs::dispose);
	}
	
	/**
	 * Returns an observable and a disposable, which registers to ob1 and keeps itself updated in relation to ob1's value,
	 * according to the provided rule.
	 * 
	 * The observable's initial value is set to the result of (evaluate(ob1)).
	 * When ob1 changes, the observable's value is set to the result of (evaluate(ob1)).
	 */
	public static <A, R> Pair<Observable<R>, IDisposable> translate(Observable<A> ob1, Function<A, R> evaluate)
	{
		MyObservable<R> observable = new MyObservable<>(evaluate.apply(ob1.get()));
		DisposableWrapper registerAtObs = new DisposableWrapper(ob1.Changed.registerHandler(a -> observable.set(evaluate.apply(a))));
		return new Pair<Observable<R>, IDisposable>(observable.Getter, registerAtObs::dispose);
	}
	
	/**
	 * Returns an observable and a disposable, which registers to ob1 and ob2 and keeps itself updated in relation to their values,
	 * according to the provided rule.
	 * 
	 * The observable's initial value is set to the result of (evaluate(ob1, ob2)).
	 * When either ob1 or ob2 changes, the observable's value is set to the result of (evaluate(ob1, ob2)).
	 */
	public static <A, B, R> Pair<Observable<R>, IDisposable> translate(Observable<A> ob1, Observable<B> ob2, BiFunction<A, B, R> evaluate)
	{
		MyObservable<R> observable = new MyObservable<>(evaluate.apply(ob1.get(), ob2.get()));
		// Each handler reads the other observable's current value, so a change to either
		// recomputes from both.
		DisposableWrapper registerAtObs1 = new DisposableWrapper(ob1.Changed.registerHandler(a -> observable.set(evaluate.apply(a, ob2.get()))));
		DisposableWrapper registerAtObs2 = new DisposableWrapper(ob2.Changed.registerHandler(b -> observable.set(evaluate.apply(ob1.get(), b))));
		return new Pair<Observable<R>, IDisposable>(observable.Getter, () ->
		{
			// The tryDispose result guards the second dispose, so calling the returned disposable
			// twice disposes ob2's registration only once.
			if (registerAtObs1.tryDispose())
				registerAtObs2.dispose();
		});
	}
	
	
	/**
	 * Registers to ob1 and ob2 and keeps itself updated in relation to their values,
	 * according to the provided rule.
	 * When either ob1 or ob2 changes, the evaluate action is called.
	 */
	public static <A, B> IDisposable bind(Observable<A> ob1, Observable<B> ob2, BiConsumer<A, B> evaluate)
	{
		// ob1 uses a plain handler while ob2 uses bind, which already calls evaluate once with the
		// current values; the explicit call below makes a second initial call.
		DisposableWrapper registerAtObs1 = new DisposableWrapper(ob1.Changed.registerHandler(a -> evaluate.accept(a, ob2.get())));
		DisposableWrapper registerAtObs2 = new DisposableWrapper(ob2.bind(b -> evaluate.accept(ob1.get(), b)));
		// With the bind above, evaluate runs twice at setup, e.g. for ob1=1, ob2=2 it receives (1,
		// 2) twice.
		evaluate.accept(ob1.get(), ob2.get());
		return () ->
		{
			if (registerAtObs1.tryDispose())
				registerAtObs2.dispose();
		};
	}
	
	/**
	 * Registers to ob1 ob2 and ob3 and keeps itself updated in relation to their values,
	 * according to the provided rule.
	 * When either ob1 ob2 or ob3 changes, the evaluate action is called.
	 */
	public static <A, B, C> IDisposable bind(Observable<A> ob1, Observable<B> ob2, Observable<C> ob3, TriConsumer<A, B, C> evaluate)
	{
		DisposableWrapper registerAtObs1 = new DisposableWrapper(ob1.Changed.registerHandler(x -> evaluate.accept(x, ob2.get(), ob3.get())));
		// ob2 and ob3 are bound, so each calls evaluate once immediately; together with the
		// explicit call below, evaluate runs three times at setup.
		DisposableWrapper registerAtObs2 = new DisposableWrapper(ob2.bind(x -> evaluate.accept(ob1.get(), x, ob3.get())));
		DisposableWrapper registerAtObs3 = new DisposableWrapper(ob3.bind(x -> evaluate.accept(ob1.get(), ob2.get(), x)));
		evaluate.accept(ob1.get(), ob2.get(), ob3.get());
		return () ->
		{
			// Only the first successful dispose of ob1's registration disposes the other two.
			if (registerAtObs1.tryDispose())
			{
				registerAtObs2.dispose();
				registerAtObs3.dispose();
			}
		};
	}
	
	public static IDisposable bind(BoolObservable ob1, BoolObservable ob2, BiBoolConsumer evaluate)
	{
		DisposableWrapper registerAtObs1 = new DisposableWrapper(ob1.Changed.registerHandler(a -> evaluate.accept(a, ob2.get())));
		DisposableWrapper registerAtObs2 = new DisposableWrapper(ob2.bind(b -> evaluate.accept(ob1.get(), b)));
		evaluate.accept(ob1.get(), ob2.get());
		return () ->
		{
			if (registerAtObs1.tryDispose())
				registerAtObs2.dispose();
		};
	}
}

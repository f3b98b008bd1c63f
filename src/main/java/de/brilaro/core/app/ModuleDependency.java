/*
 * Value object naming the module another depends on and whether that dependency is OBLIGATORY or
 * OPTIONAL. equals and hashCode both use exactly these two fields, which lets merge deduplicate
 * dependency arrays through a HashSet.
 */
package de.brilaro.core.app;

import de.brilaro.core.collections.Collections;

import java.util.HashSet;

/**
 * Drückt aus, ob ein Modul notwendig ist, oder nicht.
 */
public class ModuleDependency
{
	private String				dependsFrom;
	private DependencyRule		rule;

	public ModuleDependency(String dependsFrom, DependencyRule rule)
	{
		this.dependsFrom = dependsFrom;
		this.rule = rule;
	}

	/**
	 * Erzeugt standardmäßig eine obligatorische Abhängigkeit.
	 * 
	 * @param dependsFrom
	 */
	public ModuleDependency(String dependsFrom)
	{
		this.dependsFrom = dependsFrom;
		rule = DependencyRule.OBLIGATORY;
	}

	public String getDependsFrom()
	{
		return dependsFrom;
	}

	/**
	 * Changing a field changes hashCode, so an instance must not be modified while it sits in a
	 * hash-based set.
	 */
	public void setDependsFrom(String dependsFrom)
	{
		this.dependsFrom = dependsFrom;
	}

	public DependencyRule getRule()
	{
		return rule;
	}

	public void setRule(DependencyRule rule)
	{
		this.rule = rule;
	}

	@Override
	public String toString()
	{
		return "ModuleDependency [dependsFrom=" + dependsFrom + ", rule=" + rule + "]";
	}

	/**
	 * Consistent with equals: dependencies with equal name and rule hash alike, and a null name
	 * contributes 0.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dependsFrom == null) ? 0 : dependsFrom.hashCode());
		result = prime * result + ((rule == null) ? 0 : rule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModuleDependency other = (ModuleDependency) obj;
		if (dependsFrom == null)
		{
			if (other.dependsFrom != null)
				return false;
		}
		else if (!dependsFrom.equals(other.dependsFrom))
			return false;
		if (rule != other.rule)
			return false;
		return true;
	}

	/**
	 * Set union of both arrays, in HashSet order rather than input order. E.g. a = {x OBLIGATORY},
	 * b = {x OBLIGATORY, x OPTIONAL} gives two entries, because a differing rule makes a distinct
	 * element. A null array throws NullPointerException in the loop.
	 */
	public static ModuleDependency[] merge(ModuleDependency[] a, ModuleDependency[] b)
	{
		HashSet<ModuleDependency> dep = new HashSet<ModuleDependency>();
		for (ModuleDependency md : a)
			dep.add(md);
		for (ModuleDependency md : b)
			dep.add(md);
		return Collections.asArray(dep, new ModuleDependency[dep.size()]);
	}

	public static ModuleDependency[] mergeVar(ModuleDependency[] a, ModuleDependency... b)
	{
		return merge(a, b);
	}

	public static enum DependencyRule
	{

		/**
		 * Das Modul wird nicht benötigt.
		 */
		OPTIONAL,
		/**
		 * Das Modul wird für die Funktionsfähigkeit benötigt.
		 */
		OBLIGATORY,
	}
}

/*
 * Describes a paged search. create sets the page number, page size and terms, and toJSON builds
 * the object that Supportiety.queryTickets URL-encodes and sends. QueryResultSet carries one page
 * of results back, and Term is a field/value pair.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Query {
	private int pageNumber;
	private int pageSize;
	private List<Term> terms = new ArrayList<Query.Term>();
	
	private Query() {
		super();
	}
	
	public static Query create(int pageNumber, int pageSize, Term... terms) {
		Query query = new Query();
		query.pageNumber = pageNumber;
		query.pageSize = pageSize;
		query.terms = Collections.asList(terms);
		return query;
	}
	
	public JSONObject toJSON() {
		JSONObject q = new JSONObject();
		q.put("pageNo", pageNumber);
		q.put("pageSize", pageSize);
		JSONObject t = new JSONObject();
		// Terms are keyed by field, so a later term replaces an earlier one with the same field;
		// the terms (status, open) and (status, closed) leave only status closed.
		for (Term term : terms) {
			JSONObject tdef = new JSONObject();
			tdef.put("name", term.getField());
			tdef.put("value", term.getValue());
			t.put(term.getField(), tdef);// all the same, but avoids double sets
		}
		q.put("terms", t);
		return q;
	}
	
	public List<Term> getTerms() {
		return terms;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	/**
	 * Returns this so that calls can be chained.
	 */
	public Query addTerm(Term term) {
		getTerms().add(term);
		return this;
	}
	
	/**
	 * Pairs a result list with its page numbers. size, get and iteration all read from that list.
	 */
	public static class QueryResultSet<E> implements Iterable<E> {
		final private int page;
		final private int pages;
		final private List<E> result;
		
		public QueryResultSet(int page, int pages, List<E> result) {
			super();
			this.page = page;
			this.pages = pages;
			this.result = result;
		}
		
		public int getPage() {
			return page;
		}
		
		public int getPages() {
			return pages;
		}
		
		public int size() {
			return result.size();
		}
		
		public E get(int i) {
			return result.get(i);
		}
		
		@Override
		public Iterator<E> iterator() {
			return result.iterator();
		}
	}
	
	public static class Term {
		private final String field;
		private final String value;
		
		public Term(String field, String value) {
			this.field = field;
			this.value = value;
		}
		
		public String getField() {
			return field;
		}
		
		public String getValue() {
			return value;
		}
	}
}

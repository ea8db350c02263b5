/*
 * Holds the outcome of an operation: a success flag, an optional success description, a list of
 * Problems and a map of extra values keyed by the constants declared here. Instances are created
 * only through the static ok, canceled and flatMap factories, which chain the private setters
 * before returning, so callers can only read them. The text methods render the same state in
 * different forms: on success they return the description or "OK", otherwise they format the
 * problems. Problem is a small builder holding a code, a description and a solution.
 */
package ro.selretra.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class InvocationResult implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys for the extra map. Values are stored as Object and read back through the typed extra
	 * accessors.
	 */
	public static final String USER_KEY = "user_key";
	public static final String PARTNER_KEY = "partner_key";
	public static final String ACCT_DOC_KEY = "accounting_doc_key";
	public static final String DISCOUNT_DOC_KEY = "discount_doc_key";
	public static final String TEMP_DOC_KEY = "temp_doc_key";
	public static final String PRODUCT_KEY = "product_key";
	public static final String CHITANTA_KEY = "chitanta_doc_key";
	public static final String PAID_DOCS_KEY = "paid_docs_key";
	public static final String OPERATIONS_KEY = "operations_key";
	public static final String SOLD_INITIAL_KEY = "sold_initial_key";
	public static final String PARTNER_RULAJ_KEY = "partner_rulaj_key";
	public static final String ROLE_KEY = "role_key";
	public static final String GESTIUNE_KEY = "gestiune_key";
	public static final String MASINA_KEY = "masina_key";
	public static final String BONURI_CASA_KEY = "bonuri_casa_key";
	public static final String UPDATE_COUNT_KEY = "update_count_key";
	public static final String CONT_BANCAR_KEY = "cont_bancar_key";
	public static final String PERSISTED_PROP_KEY = "persisted_prop_key";
	
	/**
	 * Problem codes for specific failures, readable later through Problem.code or toTextCodes.
	 */
	public static final String STOC_NEGATIV_ERR = "STCNEG01"; 
	public static final String STOC_NEGATIV_GLOBAL_ERR = "STCNEG02";
	public static final String DOC_INCHIS_ERR = "CF_BCls264";
	public static final String ACC_DOC_NOT_EDITABLE_ERR = "ACC_DOC_NE01";
	
	/**
	 * String names equal to the field names statusOk, okDescription and extra.
	 */
	public static final String STATUS_OK_FIELD = "statusOk";
	public static final String OK_DESCRIPTION_FIELD = "okDescription";
	public static final String EXTRA_FIELD = "extra";
	
	private final boolean statusOk;
	private String okDescription;
	/**
	 * Empty by default, so a result built without problems or extra returns empty collections
	 * rather than null.
	 */
	private ImmutableList<Problem> problems = ImmutableList.of();
	private ImmutableMap<String, Object> extra = ImmutableMap.of();
	
	public static InvocationResult ok() {
		return new InvocationResult(true);
	}
	
	public static InvocationResult ok(String description) {
		return new InvocationResult(true).okDescription(description);
	}
	
	public static InvocationResult ok(ImmutableMap<String, Object> extra) {
		return new InvocationResult(true).extra(extra);
	}
	
	public static InvocationResult ok(String description, ImmutableMap<String, Object> extra) {
		return new InvocationResult(true).okDescription(description).extra(extra);
	}
	
	/**
	 * ImmutableList.copyOf throws NullPointerException if any problem is null. With no arguments
	 * the result is canceled with an empty problem list.
	 */
	public static InvocationResult canceled(Problem ... problems) {
		return new InvocationResult(false).problems(ImmutableList.copyOf(problems));
	}
	
	public static InvocationResult canceled(ImmutableMap<String, Object> extra, Problem ... problems) {
		return new InvocationResult(false).problems(ImmutableList.copyOf(problems)).extra(extra);
	}
	
	/**
	 * The status is false if any input is canceled, since findAny picks a canceled result and maps
	 * it to its false flag, and true otherwise, including for an empty list. Problems from all
	 * inputs are concatenated in order. For example, [ok, canceled(p1), canceled(p2)] gives a
	 * canceled result with problems p1, p2. Descriptions and extras are not carried over.
	 */
	public static InvocationResult flatMap(ImmutableList<InvocationResult> results) {		
		return new InvocationResult(results.stream()
				.filter(InvocationResult::statusCanceled)
				.findAny()
				.map(InvocationResult::statusOk)
				.orElse(true))
				.problems(
						results.stream()
						.flatMap(InvocationResult::problemsStream)
						.collect(ListUtils.toImmutableList())
						);
	}
	
	private InvocationResult(boolean statusOk) {
		this.statusOk = statusOk;
	}

	public boolean statusOk() {
		return statusOk;
	}
	
	public boolean statusCanceled() {
		return !statusOk;
	}
	
	/**
	 * Private chaining setters change the new instance. They are called only inside the factories,
	 * before the instance is returned.
	 */
	private InvocationResult okDescription(String description) {
		this.okDescription = description;
		return this;
	}
	
	private InvocationResult problems(ImmutableList<Problem> problems) {
		this.problems = problems;
		return this;
	}
	
	private InvocationResult extra(ImmutableMap<String, Object> extra) {
		this.extra = extra;
		return this;
	}	
	
	public ImmutableList<Problem> problems() {
		return problems;
	}

	public Stream<Problem> problemsStream() {
		return problems.stream();
	}
	
	/**
	 * The cast is unchecked, so a mismatch with the caller's expected type shows up as a
	 * ClassCastException at the call site, not here.
	 */
	public <T> T extra(String key) {
		return (T) extra.get(key);
	}
	
	/**
	 * Returns null both when the key is absent and when its value is not an Integer; for example,
	 * a Long stored under the key gives null here.
	 */
	public Integer extraInteger(String key) {
		return Optional.ofNullable(extra.get(key))
				.filter(Integer.class::isInstance)
				.map(Integer.class::cast)
				.orElse(null);
	}

	public String extraString(String key) {
		return Optional.ofNullable(extra.get(key))
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.orElse(null);
	}
	
	public Long extraLong(String key) {
		return Optional.ofNullable(extra.get(key))
				.filter(Long.class::isInstance)
				.map(Long.class::cast)
				.orElse(null);
	}	
	
	@Override
	public String toString() {
		// On success, falls back to "OK" when StringUtils.isEmpty reports the description as
		// empty.
		if (statusOk) {
			return StringUtils.isEmpty(okDescription) ? "OK" : okDescription;
		} else {
			// One line per problem in the form "code: Problem: description<TAB>Solution:
			// solution", with lines joined by PresentationUtils.NEWLINE.
			return problems.stream()
					.map(problem -> MessageFormat.format("{0}: Problem: {1}\tSolution: {2}", problem.code, problem.description, problem.solution))
					.collect(Collectors.joining(PresentationUtils.NEWLINE));
		}
	}
	
	public String toTextDescriptionLong() {
		if (statusOk) {
			return StringUtils.isEmpty(okDescription) ? "OK" : okDescription;
		} else {
			// Argument {2} is the newline, so each problem takes two lines, description then
			// solution. The doubled NEWLINE in the joiner puts a blank line between problems.
			return problems.stream()
					.map(problem -> MessageFormat.format("Eroare: {0}{2}Solutie: {1}", problem.description, problem.solution, PresentationUtils.NEWLINE))
					.collect(Collectors.joining(PresentationUtils.NEWLINE + PresentationUtils.NEWLINE));
		}
	}
	
	public String toTextDescription() {
		if (statusOk) {
			return StringUtils.isEmpty(okDescription) ? "OK" : okDescription;
		} else {
			return problems.stream()
					.map(problem -> MessageFormat.format("Eroare: {0}", problem.description))
					.collect(Collectors.joining(PresentationUtils.NEWLINE));
		}
	}	
	
	public String toTextDescriptionWithCode() {
		if (statusOk) {
			return StringUtils.isEmpty(okDescription) ? "OK" : okDescription;
		} else {
			return problems.stream()
					.map(problem -> MessageFormat.format("Eroare: {0} - {1}", problem.code, problem.description))
					.collect(Collectors.joining(PresentationUtils.NEWLINE));
		}
	}
	
	/**
	 * Empty on success; otherwise the codes joined by a comma and a space, for example "STCNEG01,
	 * CF_BCls264".
	 */
	public String toTextCodes() {
		if (statusOk) {
			return "";
		} else {
			return problems.stream().map(Problem::code).collect(Collectors.joining(", "));
		}
	}
	
	/**
	 * Built with Problem.code, then optional description and solution calls. Without them, the
	 * description is a generic message and the solution is empty.
	 */
	public static class Problem implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public static Problem code(String code){
			return new Problem(code);
		}
		
		private final String code;
		private String description = "Some error occurred";
		private String solution = "";
		
		private Problem(String code){
			this.code = code;
		}

		public Problem description(String description) {
			this.description = description;
			return this;
		}

		public Problem solution(String solution) {
			this.solution = solution;
			return this;
		}
		
		public String code() {
			return code;
		}		
	}
}

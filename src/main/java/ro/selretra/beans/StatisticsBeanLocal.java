/*
 * Declares the local EJB view of the statistics queries. These cover profitability per raion with
 * its product lines, supplier turnover over a date range, sales per hours and last-year figures.
 * Most queries take a Gestiune to scope them, and some also take a set of document-type strings.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;
import java.util.List;

import jakarta.ejb.Local;

import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.wrappers.LastYearStats;
import ro.selretra.wrappers.ProductProfitability;
import ro.selretra.wrappers.RaionProfitability;
import ro.selretra.wrappers.SalesPerHours;
import ro.selretra.wrappers.SupplierTurnover;

@Local
public interface StatisticsBeanLocal {

    /**
     * The map's keys are raion-level entries, and each key maps to the product-level entries
     * listed under it.
     */
    public ImmutableMap<RaionProfitability, List<ProductProfitability>> profitability(LocalDate startDate, LocalDate endDate,
            Gestiune gestiune, ImmutableSet<String> docTypesToLoad);

    public ImmutableSet<SupplierTurnover> supplierTurnover(LocalDate startDate, LocalDate endDate);

    public SalesPerHours salesPerHours(Gestiune gestiune, ImmutableSet<String> docs);

    public LastYearStats lastYearStats(Gestiune gestiune);
}

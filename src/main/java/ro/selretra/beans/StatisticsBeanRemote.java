/*
 * Declares the remote EJB view of the statistics queries, extending RemoteService. It shares
 * profitability, salesPerHours and lastYearStats with the local view. It adds salesPerOperators,
 * pointsPerCar, clasament and productTurnover, and it has no supplierTurnover, so remote clients
 * cannot reach that query through this interface.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;
import java.util.List;

import jakarta.ejb.Remote;

import ro.selretra.entities.comercial.Gestiune;
import ro.selretra.wrappers.ClasamentEntry;
import ro.selretra.wrappers.LastYearStats;
import ro.selretra.wrappers.ProductProfitability;
import ro.selretra.wrappers.ProductTurnover;
import ro.selretra.wrappers.RaionProfitability;
import ro.selretra.wrappers.SalesPerHours;
import ro.selretra.wrappers.SalesPerOperators;

@Remote
public interface StatisticsBeanRemote extends RemoteService {

    public ImmutableMap<RaionProfitability, List<ProductProfitability>> profitability(LocalDate startDate, LocalDate endDate,
            Gestiune gestiune, ImmutableSet<String> docTypesToLoad);

    public SalesPerHours salesPerHours(Gestiune gestiune, ImmutableSet<String> docs);

    public SalesPerOperators salesPerOperators(Gestiune gestiune, ImmutableSet<String> docs);

    public LastYearStats lastYearStats(Gestiune gestiune);

    /**
     * Unlike the other queries, the result for the date range comes back as a single String, not
     * as a wrapper object.
     */
    public String pointsPerCar(LocalDate startDate, LocalDate endDate);

    public ImmutableList<ClasamentEntry> clasament(LocalDate startDate, LocalDate endDate);

    public ImmutableList<ProductTurnover> productTurnover(LocalDate startDate, LocalDate endDate, Gestiune gestiune,
            ImmutableSet<String> docTypesToLoad);
}

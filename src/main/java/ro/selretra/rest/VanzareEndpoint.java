/*
 * Exposes a POST endpoint at vanzare/addToBonCasa that reads the fields of a sale line from a JSON
 * body, passes them to the injected sales bean, and returns the bean's result serialized with the
 * shared Gson instance. Because the class carries Secured, any filter bound to that annotation
 * runs before the method.
 */
package ro.selretra.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.ejb.EJB;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.math.BigDecimal;

import ro.selretra.beans.VanzariBeanLocal;
import ro.selretra.entities.comercial.Operatiune;
import ro.selretra.util.GsonUtils;

@Path("vanzare")
@Secured
public class VanzareEndpoint {
    @EJB
    protected VanzariBeanLocal vanzariBean;

    @POST
    @Path("addToBonCasa")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String addToBonCasa(String json) {
        JsonObject json_obj = new JsonParser().parse(json).getAsJsonObject();

        // A key missing from the body makes get return null, so this call and the ones for
        // cantitate, negativeAllowed and transferType throw NullPointerException.
        String productBarcode = json_obj.get("productBarcode").getAsString();
        BigDecimal cantitate = json_obj.get("cantitate").getAsBigDecimal();
        // The optional fields must still be present: only an explicit JSON null becomes Java null,
        // because a missing key gives null from get and isJsonNull then throws.
        BigDecimal overridePret = json_obj.get("overridePret").isJsonNull() ? null : json_obj.get("overridePret").getAsBigDecimal();
        Long accDocId = json_obj.get("accDocId").isJsonNull() ? null : Long.valueOf(json_obj.get("accDocId").getAsLong());
        boolean negativeAllowed = json_obj.get("negativeAllowed").getAsBoolean();
        // valueOf needs the exact name of an enum constant and throws IllegalArgumentException for
        // any other string.
        Operatiune.TransferType transferType = Operatiune.TransferType.valueOf(json_obj.get("transferType").getAsString());
        String overrideName = json_obj.get("overrideName").isJsonNull() ? null : json_obj.get("overrideName").getAsString();
        return GsonUtils.get().toJson(vanzariBean.addToBonCasa(productBarcode, cantitate, overridePret, accDocId, negativeAllowed, transferType, overrideName));
    }

}

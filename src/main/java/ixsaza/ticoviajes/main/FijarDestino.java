package ixsaza.ticoviajes.main;

/** FijarSalida for the drop-off point: its extras end in "_destino". */
public class FijarDestino extends FijarSalida {

    /**
     * Only the names of the extras change; the map behaviour is inherited unchanged.
     */
    @Override
    protected String sufijo() {
        return "_destino";
    }
}

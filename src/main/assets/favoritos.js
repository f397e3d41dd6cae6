// Se inyecta en cada página de favoritos de Vinted mientras se leen. Envía a la app por
// window.Manager.postMessage: {t:"sinSesion"} si no hay sesión, {t:"progreso",n} mientras la lista
// se carga y {t:"pagina",articulos,siguiente,diagnostico} cuando ya no crece.
(function () {
  const enviar = (m) => window.Manager.postMessage(JSON.stringify(m));
  const q = (s, r) => (r || document).querySelector(s);
  const texto = (s, r) => ((q(s, r) || {}).textContent || '').trim();
  if (!q('[data-testid="header--user-menu"]')) { enviar({ t: 'sinSesion' }); return; }

  const tarjetas = () => [...document.querySelectorAll('[data-testid^="product-item-id-"]')]
    .filter((e) => /^product-item-id-\d+$/.test(e.dataset.testid));

  function articulo(e) {
    const id = e.dataset.testid.slice('product-item-id-'.length);
    const p = `[data-testid="product-item-id-${id}--`;
    const a = { id, titulo: texto(p + 'description-title"]', e), estado: texto(p + 'description-subtitle"]', e),
      foto: (q('img', e) || {}).src || '', url: (q('a', e) || {}).href || '' };
    const precio = texto(p + 'price-text"]', e);
    const n = parseFloat(precio.replace(/[^\d,.]/g, '').replace(/,(\d{1,2})$/, '.$1').replace(/,/g, ''));
    if (!isNaN(n) && precio.includes('$')) a.usd = n;
    else if (!isNaN(n) && precio.includes('€')) a.eur = n;
    return a;
  }

  // La lista crece al bajar: se baja hasta que el número de artículos no cambia dos veces seguidas.
  let antes = -1, quietas = 0;
  const mirar = setInterval(() => {
    const ts = tarjetas();
    if (ts.length) ts[ts.length - 1].scrollIntoView && ts[ts.length - 1].scrollIntoView();
    if (ts.length !== antes) { enviar({ t: 'progreso', n: ts.length }); quietas = 0; } else quietas++;
    antes = ts.length;
    if (quietas < 2) return;
    clearInterval(mirar);
    const siguiente = (q('a[rel="next"]') || {}).href || null;
    const marcas = [...new Set([...document.querySelectorAll('[data-testid]')].map((e) => e.dataset.testid))];
    enviar({ t: 'pagina', articulos: ts.map(articulo), siguiente,
      diagnostico: ts.length ? '' : `data-testid: ${marcas.join(', ') || 'ninguno'}; enlaces a /items/: ${
        document.querySelectorAll('a[href*="/items/"]').length}` });
  }, 500);
})();

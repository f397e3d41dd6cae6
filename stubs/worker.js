// Sustituto del Worker de la tienda (un servidor que aquí no se tiene): un servidor HTTP de Node.js
// en esta máquina con lo que la app le pide. Guarda en memoria la lista publicada; la traducción
// es un glosario inglés-español palabra a palabra. La clave del panel viene de CLAVE_PANEL y el
// puerto de PUERTO (0: uno libre); escribe en una línea la dirección en la que escucha.
const http = require('http');

const clave = process.env.CLAVE_PANEL;
if (!clave) { console.error('Falta CLAVE_PANEL'); process.exit(1); }
let publicados = [];

const GLOSARIO = {
  black: 'negro', white: 'blanco', blue: 'azul', red: 'rojo', green: 'verde', pink: 'rosa',
  dress: 'vestido', shirt: 'camisa', jacket: 'chaqueta', coat: 'abrigo', skirt: 'falda',
  shoes: 'zapatos', boots: 'botas', bag: 'bolso', sweater: 'jersey', jeans: 'vaqueros',
  leather: 'cuero', wool: 'lana', cotton: 'algodón', with: 'con', and: 'y', new: 'nuevo',
};
const traducir = (texto) => String(texto).replace(/[A-Za-z]+/g,
  (p) => { const t = GLOSARIO[p.toLowerCase()]; return t && p[0] !== p[0].toLowerCase() ? t[0].toUpperCase() + t.slice(1) : t || p; });

const PANEL = `<!doctype html><meta charset="utf-8"><title>Mis ofertas</title>
<body style="background:#121517;color:#ECF0F0;font-family:sans-serif"><h1>Mis ofertas</h1><ul id="l"></ul><script>
const clave = decodeURIComponent((location.hash.match(/clave=([^&]*)/) || [])[1] || '');
fetch('/admin/resumen', { headers: { Authorization: 'Bearer ' + clave } })
  .then((r) => { if (!r.ok) throw new Error('La clave no es correcta.'); return fetch('/config'); })
  .then((r) => r.json()).then((c) => c.ofertas.forEach((o) => {
    const li = document.createElement('li'); li.textContent = o.titulo; l.append(li); }))
  .catch((e) => { l.textContent = e.message; });
</script>`;

function responder(res, codigo, cuerpo, tipo = 'application/json') {
  res.writeHead(codigo, { 'Content-Type': tipo + '; charset=utf-8' });
  res.end(tipo === 'application/json' ? JSON.stringify(cuerpo) : cuerpo);
}

http.createServer((req, res) => {
  let datos = '';
  req.on('data', (d) => { datos += d; });
  req.on('end', () => {
    const peticion = req.method + ' ' + req.url.split('?')[0];
    const conClave = req.headers.authorization === 'Bearer ' + clave;
    let cuerpo;
    try { cuerpo = datos ? JSON.parse(datos) : {}; } catch { return responder(res, 400, { error: 'JSON no válido' }); }
    if (peticion === 'GET /config') return responder(res, 200, { ofertas: publicados });
    if (peticion === 'GET /admin') return responder(res, 200, PANEL, 'text/html');
    if (peticion === 'POST /traducir') {
      if (!Array.isArray(cuerpo.textos)) return responder(res, 400, { error: 'Faltan los textos' });
      return responder(res, 200, { traducciones: cuerpo.textos.map(traducir) });
    }
    if (!['POST /admin/login', 'GET /admin/resumen', 'PUT /admin/favoritos'].includes(peticion))
      return responder(res, 404, { error: 'No existe' });
    if (!conClave) return responder(res, 401, { error: 'Clave incorrecta' });
    if (peticion === 'POST /admin/login') return responder(res, 200, { ok: true });
    if (peticion === 'GET /admin/resumen') return responder(res, 200, { ofertas: publicados.length });
    if (!Array.isArray(cuerpo.articulos)) return responder(res, 400, { error: 'Faltan los artículos' });
    publicados = cuerpo.articulos;
    responder(res, 200, { subidos: publicados.length });
  });
}).listen(Number(process.env.PUERTO || 0), '127.0.0.1', function () {
  console.log(`http://127.0.0.1:${this.address().port}`);
});

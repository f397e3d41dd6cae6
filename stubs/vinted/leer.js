// Sustituto del WebView con Vinted (bajo Robolectric no carga páginas ni ejecuta JavaScript): abre
// en jsdom una página de esta carpeta con la dirección de Vinted dada, ejecuta el guion que la app
// inyecta (favoritos.js, por la entrada estándar) y escribe cada mensaje que envía en una línea,
// hasta el que termina la lectura.
// Uso: node stubs/vinted/leer.js <dirección> [página] < guion; sin página, favoritos-<page>.html.
const { JSDOM, VirtualConsole } = require('jsdom');
const fs = require('fs');
const path = require('path');

const [direccion, pagina] = process.argv.slice(2);
const archivo = pagina || `favoritos-${new URL(direccion).searchParams.get('page') || 1}.html`;
const dom = new JSDOM(fs.readFileSync(path.join(__dirname, archivo), 'utf8'),
  { url: direccion, runScripts: 'outside-only', virtualConsole: new VirtualConsole() });
dom.window.Manager = { postMessage(m) {
  fs.writeSync(1, m + '\n');
  if (JSON.parse(m).t !== 'progreso') process.exit(0);
} };
dom.window.eval(fs.readFileSync(0, 'utf8'));
